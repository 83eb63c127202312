package app.premium;

import java.util.ArrayList;

/**
 * A pro feature row that also lists formats (or codecs) in a grid.
 */
public class FormatFeature extends ProFeature {
    public ArrayList<FormatOption> formats = new ArrayList<>();

    public FormatFeature(String title, String descriptions) {
        super(title, descriptions);
    }

    public void addFormat(FormatOption option) {
        formats.add(option);
    }

    /**
     * One grid cell: its label and whether it is shown enabled.
     */
    public static class FormatOption {
        public String name;
        public boolean enabled = true;

        public FormatOption(String name) {
            this.name = name;
        }

        public FormatOption(String name, boolean enabled) {
            this.name = name;
            this.enabled = enabled;
        }
    }
}
