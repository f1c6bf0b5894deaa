/*
 * Shows one product as a card with a face and a back view that flip when the details button or the
 * back is clicked, and lets the user raise or lower its quantity. The product travels in the
 * argument bundle under "Product" and is read back from it in onViewCreated and again in
 * setQuantity. Each quantity change is applied to the product, reported to the ItemsAdapter
 * supplied through newInstance or setItemsAdapter, and then the quantity label is redrawn.
 */
package com.nordenia.stencil.lib.ui.enroll;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.nordenia.networkbuilder.R;
import com.nordenia.networkbuilder.core.common.entity.Product;
import com.nordenia.stencil.lib.ui.BaseFragment;
import com.nordenia.stencil.lib.ui.enroll.adapters.ItemsAdapter;
import com.nordenia.stencil.lib.ui.enroll.anim.FlipAnimation;
import com.nordenia.stencil.lib.ui.util.bitmaps.ui.SquareImageView;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ImageLoader;

import java.text.NumberFormat;
import java.util.Locale;

public class OrderItemFragment extends BaseFragment implements OnClickListener {

    private ItemsAdapter mItemsAdapter;

    private TextView qtyTextView;

    private View rootLayout;

    private View cardFace;

    private View cardBack;

    private Button moreDetailsButton;

    public static OrderItemFragment newInstance(ItemsAdapter itemsAdapter, Product product) {
        OrderItemFragment f = new OrderItemFragment();

        // Supply the product as an argument.
        Bundle args = new Bundle();
        // The key "Product" must match the reads in onViewCreated and setQuantity.
        args.putSerializable("Product", product);
        f.setArguments(args);
        // The adapter is held only in a field, not in the bundle, so it must be supplied here or
        // through setItemsAdapter before any quantity button is clicked.
        f.setItemsAdapter(itemsAdapter);
        return f;
    }

    @Override
    public void onClick(View v) {
        // Only the details button and the card back route clicks here, so both of them flip the
        // card.
        flipCard();
    }

    public void setItemsAdapter(ItemsAdapter mItemsAdapter) {
        this.mItemsAdapter = mItemsAdapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.stencil__enroll_fragment_order_item, container, false);
        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getArguments() must hold a bundle, as newInstance sets one; otherwise this line throws.
        final Product product = (Product) getArguments().getSerializable("Product");

        rootLayout = view.findViewById(R.id.main_activity_root);
        cardFace = view.findViewById(R.id.limu__card_face);
        cardBack = view.findViewById(R.id.limu__card_back);
        moreDetailsButton = (Button) view.findViewById(R.id.limu__order_item_more_detail);
        moreDetailsButton.setOnClickListener(this);
        cardBack.setOnClickListener(this);


        TextView title = (TextView) view.findViewById(R.id.limu__order_item_title);
        title.setText(product.name);

        TextView description = (TextView) view.findViewById(R.id.limu__order_item_more_detail_text);
        description.setText(product.Description);

        // Locale.US fixes the separators whatever the device locale, and exactly two decimals are
        // always shown: 12.5 becomes "12.50", 0.5 becomes "0.50" and 1234.5 becomes "1,234.50".
        NumberFormat formatter = NumberFormat.getNumberInstance(Locale.US);
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(2);
        formatter.setMinimumIntegerDigits(1);
        String output = getString(R.string.stencil__currency_symbol) + " " + formatter.format(product.Price);

        output += "\nPV: " + product.PV + " UV: " + product.UV;

        TextView title2 = (TextView) view.findViewById(R.id.limu__order_item_title2);
        title2.setText(output);

        final SquareImageView image = (SquareImageView) view.findViewById(R.id.limu__order_item_detail_image);

        try {
            // String.replace swaps every ".png" in the path, so "img/a.png" is loaded as
            // "img/a-01.png"; any exception from the load is ignored and the image view keeps its
            // layout content.
            ImageLoader.loadBitmap(getResources(), product.path.replace(".png", "-01.png"), image);
        } catch (Exception e) {
        }

        ImageButton subButton = (ImageButton) view.findViewById(R.id.limu__substract_button);
        subButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The product is changed first so the adapter sees the new state, and the label is
                // refreshed last.
                product.decrease();
                mItemsAdapter.decreaseQuantity(product);
                setQuantity();
            }
        });

        ImageButton addButton = (ImageButton) view.findViewById(R.id.limu__add_button);
        OnClickListener addOnClickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                product.increase();
                mItemsAdapter.increaseQuantity(product);
                setQuantity();
            }
        };
        // The same listener serves the add button, the image and the price text, so clicking any
        // of them raises the quantity the same way.
        addButton.setOnClickListener(addOnClickListener);
        image.setOnClickListener(addOnClickListener);
        title2.setOnClickListener(addOnClickListener);

        qtyTextView = (TextView) view.findViewById(R.id.limu__order_item_quantity);

        setQuantity();
    }

    /**
     * Re-reads the product from the arguments and pads the whole-number quantity to two digits in
     * the default locale, so 3 shows as "03" and 12 as "12".
     */
    private void setQuantity() {
        Product product = (Product) getArguments().getSerializable("Product");
        NumberFormat formatter = NumberFormat.getNumberInstance();
        formatter.setMinimumIntegerDigits(2);
        qtyTextView.setText(formatter.format(product.Qty));
    }

    private void flipCard() {
        FlipAnimation flipAnimation = new FlipAnimation(cardFace, cardBack);

        // A face that is GONE means the back is showing, so the animation is reversed to flip
        // back.
        if (cardFace.getVisibility() == View.GONE) {
            flipAnimation.reverse();
        }
        rootLayout.startAnimation(flipAnimation);


    }

}
