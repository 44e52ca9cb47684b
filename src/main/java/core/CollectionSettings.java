package core;

/**
 * The data-collection settings that the analytics connector starts with.
 */
public final class CollectionSettings {
    private final boolean isDefault;
    private final boolean dataCollectionDefaultEnabled;

    public CollectionSettings(boolean isDefault, boolean dataCollectionDefaultEnabled) {
        this.isDefault = isDefault;
        this.dataCollectionDefaultEnabled = dataCollectionDefaultEnabled;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean isDataCollectionDefaultEnabled() {
        return dataCollectionDefaultEnabled;
    }
}
