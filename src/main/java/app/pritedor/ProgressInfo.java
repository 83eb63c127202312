/*
 * Holds one small set of display values, and each constructor fills a different subset of the
 * fields. The two-string form stores its first argument as the label, the three-argument form
 * fills name, detail and size, the boolean form stores its string as the value, and the
 * single-string form sets only the text. Fields a constructor does not set stay null, 0 or false.
 */
package app.pritedor;

public class ProgressInfo {

    private String text;
    private String name;
    private String value;
    private String detail;
    private float size;
    private String label;

    private boolean enabled;

    public String getText() {
        return text;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getDetail() {
        return detail;
    }

    public float getSize() {
        return size;
    }

    public String getLabel() {
        return label;
    }

    public boolean isEnabled(){
        return enabled;
    }

    public ProgressInfo(String name, String value){
        this.label = name;
        this.value = value;
    }

    public ProgressInfo(String title, String value, float size){
        this.name = title;
        this.detail = value;
        this.size = size;
    }

    public ProgressInfo(String text){
        this.text = text;
    }

    public ProgressInfo(String title, boolean enabled){
        this.value = title;
        this.enabled = enabled;
    }
}
