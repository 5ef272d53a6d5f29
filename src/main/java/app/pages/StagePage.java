package app.pages;

/**
 * A stage screen (welcome) shown by StageRoutingActivity before the main screen.
 */
public interface StagePage {
    // True when the page consumed the Back press itself.
    boolean handleBack();
}
