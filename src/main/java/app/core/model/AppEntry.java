package app.core.model;

/** An installed app as the bypass list shows it. */
public class AppEntry {
    public String packageName;
    public CharSequence label;
}
