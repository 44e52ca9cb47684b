/*
 * Sorts an integer call type code into outgoing, incoming, missed or voicemail; a code that fits
 * none of them makes every method return false.
 */
package app.phone;

public abstract class CallTypeChecker {
    public static boolean isOutgoing(int callType) {
        return callType == 1 || callType == 8;
    }

    public static boolean isIncoming(int callType) {
        return callType == 3 || callType == 10;
    }

    public static boolean isMissed(int callType) {
        return callType == 2 || callType == 9;
    }

    public static boolean isVoicemail(int callType) {
        return callType == 4;
    }
}
