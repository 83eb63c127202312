/*
 * Holds one promoted app as Gson fills it from JSON keys title, rating, download, package_name,
 * icon, priority and version. It is Serializable so a list of them can be stored in the fragment's
 * argument Bundle. Only priority can be changed after parsing; the fragment overwrites it with a
 * value kept in SharedPreferences.
 */
package promo.recommend;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PromoApp implements Serializable {

    @SerializedName("title")
    private String title;

    @SerializedName("rating")
    private String rating;

    @SerializedName("download")
    private String download;

    @SerializedName("package_name")
    private String packageName;

    @SerializedName("icon")
    private String icon;

    @SerializedName("priority")
    private int priority;

    @SerializedName("version")
    private int version;

    public String getDownload() {
        return download;
    }

    public String getIcon() {
        return icon;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getPriority() {
        return priority;
    }

    public String getRating() {
        return rating;
    }

    public String getTitle() {
        return title;
    }

    public int getVersion() {
        return version;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
