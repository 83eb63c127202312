package app.faq;

import java.util.List;

/**
 * One FAQ entry: the question, its answer steps, and whether the row is expanded.
 */
public class FaqItem {
    public String question;
    public List<FaqStep> steps;
    public transient boolean expanded;
}
