/*
 * Builds a product list from four parallel string-array resources and shows it in a RecyclerView
 * that fills the activity, then starts an update check against the URL in the update_url string.
 * Each resume hands the activity to PushLink as the current one. The adapter is given the activity
 * as its action target, and enlarge shows a bitmap in an AlertDialog.
 */
package hmr.pio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.torveria.android.PushLink;

import hmr.pio.adapter.Product;
import hmr.pio.adapter.ProductListAdapter;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources res = getResources();
        String[] names = res.getStringArray(R.array.product_names);
        String[] descriptions = res.getStringArray(R.array.product_descriptions);
        String[] prices = res.getStringArray(R.array.product_prices);
        String[] images = res.getStringArray(R.array.product_images);
        List<Product> products = new ArrayList<Product>();
        // The loop runs to names.length, so each of the other three arrays must be at least as
        // long as names or an ArrayIndexOutOfBoundsException is thrown; their extra entries are
        // ignored.
        for (int i = 0; i < names.length; i++) {
            products.add(new Product(names[i], descriptions[i], prices[i], images[i]));
        }
        ProductListAdapter adapter = new ProductListAdapter(this, products);
        // MainActivityTest shows that tapping a row image reaches enlarge on this activity through
        // this link.
        adapter.setAction(this);

        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        setContentView(list);

        // The update check starts once per onCreate, after the list is on screen.
        new NadzUpdater(this).execute(getString(R.string.update_url));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is done on every resume, not just on create, so PushLink holds this activity again
        // after the user returns from another screen.
        PushLink.setCurrentActivity(this);
    }

    /** Shows a tapped product image large. */
    public void enlarge(Bitmap bitmap) {
        ImageView view = new ImageView(this);
        view.setImageBitmap(bitmap);
        new AlertDialog.Builder(this).setView(view).show();
    }
}
