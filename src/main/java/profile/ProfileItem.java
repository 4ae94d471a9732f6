package profile;

/**
 * An item of the main screen's profiles row: a stored profile or the row's placeholder. The row
 * tells items apart by {@link #identity()} and {@link #version()} and shows {@link #name()}.
 */
public interface ProfileItem {
    String name();

    Object identity();

    Object version();
}
