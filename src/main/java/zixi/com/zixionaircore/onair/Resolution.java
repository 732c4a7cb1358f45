/*
 * Mutable width and height pair with a copy constructor, equality on both dimensions and a
 * bracketed text form.
 */
package zixi.com.zixionaircore.onair;

public class Resolution{
    public int	width;
    public int	height;

    public Resolution(
            Resolution src
    ) {
        this.width = src.width;
        this.height = src.height;
    }

    public Resolution(
            int		defaultWidth,
            int		defaultHeight
    ) {
        this.width = defaultWidth;
        this.height = defaultHeight;
    }

    public Resolution(  ) {
        height = 0;
        width = 0;
    }

    public boolean equals(
            Object	compare
    ) {
        if (!(compare instanceof Resolution)) {
            return false;
        }

        Resolution other = (Resolution)compare;

        return ((other.height == this.height) && (other.width == this.width));
    }

    public String toString(

    ) {
        // For width 1280 and height 720 this gives "[1280x720]".
        return "[" + width + "x" + height + "]";
    }

}
