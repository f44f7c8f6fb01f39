/*
 * Holds one mutable, nullable colour value used when a Custom Tabs page is opened.
 */
package customtabs;

/**
 * The toolbar colour of a Custom Tabs launch; null leaves the browser's own colour.
 */
public final class ToolbarColorParams {
    public Integer toolbarColor;
}
