/**
 * Holds five constant tables of integers, all within the 24-bit range used for RGB values:
 * cyanColors, yellowColors and greyRamp have fifteen entries each, fadeColors has twenty and
 * sunsetColors nineteen, and greyRamp rises steadily from first to last. The class has no logic or
 * state of its own. The arrays are public static final, so their contents stay writable by any
 * caller.
 */
public final class ColorTables
{

    public ColorTables()
    {
    }

    public static final int cyanColors[] = {
        15597055, 14089215, 13367807, 12646655, 6156031, 6877183, 2807273, 9762047, 3859961, 1754585,
        3333617, 7598335, 5434879, 2280929, 11204351
    };
    public static final int yellowColors[] = {
        14414950, 13954881, 15332407, 15790627, 15918627, 15656544, 16508503, 16377792, 16377792,
        16579970, 16447908, 14744238, 15530888, 16702091, 16182179
    };
    public static final int greyRamp[] = {
        9211276, 9474448, 9672083, 9934999, 10263964, 10592929, 10921894, 11250859, 11579824, 11908789,
        12237754, 12632512, 14014421, 14606558, 15791088
    };
    public static final int fadeColors[] = {
        15923967, 13494779, 11132157, 9425660, 7718391, 7713527, 7708919, 6459630, 5341927,
        4355809, 3829207, 3171277, 278716, 926392, 461475, 196739, 610,
        196949, 196939, 196929
    };
    public static final int sunsetColors[] = {
        16645603, 16775631, 16774830, 16771982, 16768378, 16763998, 16757051, 16489742, 16483086,
        16480270, 16475918, 16471566, 16465934, 15214600, 13902598, 12327938, 10230020,
        8721667, 6230019
    };
}
