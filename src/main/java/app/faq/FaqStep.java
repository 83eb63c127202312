package app.faq;

/**
 * One answer step: its text (may hold HTML) and an optional drawable name shown under it.
 */
public class FaqStep {
    public String text;
    public String imageName;
}
