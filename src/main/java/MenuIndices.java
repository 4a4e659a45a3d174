/**
 * Lists the language indices that the menu shows, in display order.
 */
public interface MenuIndices
{

    public static final int menuOrder[] = {
        0, 3, 5
    };
}
