/*
 * Shows one promotion passed as a serializable Destination in the "promo" extra. Type "text"
 * reveals a text block with title and description. Type "image" reveals an image button loaded
 * with Glide that closes the activity on tap. Any other type makes no view visible here.
 */
package ag.a24h;

import ag.a24h.api.models.system.Destination;
import ag.a24h.common.EventsActivity;
import ag.common.models.JObject;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * класс для показа подробностей о промоакции
 */
public class PromoActivity extends EventsActivity {
    protected ImageButton mMainImage;
    protected Destination promotion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promo);

        mMainImage = (ImageButton) findViewById(R.id.imageMain);


        // The extra must be present with a non-null type, since switching on a null String throws
        // NullPointerException.
        promotion = (Destination) getIntent().getSerializableExtra("promo");

        switch (promotion.type) {
            case "text":
                findViewById(R.id.textMain).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.desctiption)).setText(promotion.description);
                ((TextView) findViewById(R.id.title)).setText(promotion.title);
                break;

            case "image":
                mMainImage.setVisibility(View.VISIBLE);
                // Tapping the image is the way out from this view besides back.
                mMainImage.setOnClickListener(view -> {
                    finish();
                });

                Glide.with(mMainImage.getContext()).asBitmap().load(promotion.src).into(mMainImage);
                break;
        }
    }


    @Override
    public void call(String action, long code, JObject obj) {
        super.call(action, code, obj);
    }
}
