package model;

/**
 * One cable-TV station of the station list. The first url pair is its homepage, the second its
 * my-page.
 */
public class Station {
    private String id;
    private String name;
    private String prefix;
    private String hpTitle;
    private String hpUrl;
    private String myPageTitle;
    private String myPageUrl;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getHpTitle() {
        return hpTitle;
    }

    public void setHpTitle(String title) {
        this.hpTitle = title;
    }

    public String getHpUrl() {
        return hpUrl;
    }

    public void setHpUrl(String url) {
        this.hpUrl = url;
    }

    public String getMyPageTitle() {
        return myPageTitle;
    }

    public void setMyPageTitle(String title) {
        this.myPageTitle = title;
    }

    public String getMyPageUrl() {
        return myPageUrl;
    }

    public void setMyPageUrl(String url) {
        this.myPageUrl = url;
    }
}
