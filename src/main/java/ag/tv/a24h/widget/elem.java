package ag.tv.a24h.widget;

import ag.tv.a24h.R;

/**
 * A banner slot of the home-screen widget: the clickable frame with the image and title inside it
 * (layout a24h_widget). The widget fills the slots in this order.
 */
public class elem {
    public static final elem[] programs = {
            new elem(R.id.button1, R.id.image1, R.id.text1),
            new elem(R.id.button2, R.id.image2, R.id.text2),
            new elem(R.id.button3, R.id.image3, R.id.text3),
            new elem(R.id.button4, R.id.image4, R.id.text4),
            new elem(R.id.button5, R.id.image5, R.id.text5),
    };

    public final int button;
    public final int image;
    public final int text;

    elem(int button, int image, int text) {
        this.button = button;
        this.image = image;
        this.text = text;
    }
}
