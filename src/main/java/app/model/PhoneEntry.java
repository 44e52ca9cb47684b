package app.model;

/**
 * One phone number of a contact, with the label of its type.
 */
public class PhoneEntry {
    private String number;
    private String label;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
