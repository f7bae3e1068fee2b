/*
 * Binds a list of Product items to RecyclerView rows whose images load asynchronously from URLs.
 * onBindViewHolder fills the texts, shows the dummy placeholder instead of the real layout, and
 * starts a DownloadImageTask stored as the ImageView's tag. The task swaps the layouts back when
 * its bitmap arrives, unless a newer bind has replaced the tag. Tapping the image passes its
 * bitmap to MainActivity.enlarge, so setAction must be called before any tap.
 */
package hmr.pio.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hmr.pio.MainActivity;
import hmr.pio.R;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class ProductListAdapter extends RecyclerView.Adapter<ProductListAdapter.MyViewHolder> {

    private List<Product> productList;
    private Context context;


    /**
     * Receives enlarge calls from ImageClickListener; stays null until setAction is called.
     */
    private MainActivity mainactivity;


    public void setAction(MainActivity actions){
        mainactivity = actions;
    }


    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView name, description, price;
        public ImageView image;
        /**
         * real holds the loaded row and dummy a placeholder; bind shows dummy and a finished
         * download switches to real.
         */
        public LinearLayout real, dummy;

        public MyViewHolder(View view) {
            super(view);
            real = (LinearLayout) view.findViewById(R.id.real);
            dummy = (LinearLayout) view.findViewById(R.id.dummy);
            name = (TextView) view.findViewById(R.id.name);
            description = (TextView) view.findViewById(R.id.description);
            price = (TextView) view.findViewById(R.id.price);
            image = (ImageView) view.findViewById(R.id.image);
        }
    }


    public ProductListAdapter(Context context, List<Product> productList) {
        this.context = context;
        // Keeps the caller's list itself; getItemCount and onBindViewHolder read it directly.
        this.productList = productList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.hmr_list_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Product product = productList.get(position);
        holder.name.setText(product.getName());
        holder.description.setText(product.getDescription());
        holder.price.setText(product.getPrice());

        // The placeholder stays up until this bind's own image arrives, hiding whatever a recycled
        // row showed before.
        holder.real.setVisibility(View.GONE);
        holder.dummy.setVisibility(View.VISIBLE);

        DownloadImageTask task = new DownloadImageTask(holder.image, holder.real, holder.dummy);
        // A recycled row keeps only its latest task's image
        holder.image.setTag(task);
        // Nothing is cached, so each bind, including scrolling back to a row, downloads the image
        // again.
        task.execute(product.getImage());

        holder.image.setOnClickListener(new ImageClickListener(holder));
    }

    @Override
    public int getItemCount() {
        return productList.size();
    }


    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;
        LinearLayout real, dummy;
        public DownloadImageTask(ImageView bmImage, LinearLayout real, LinearLayout dummy) {
            this.bmImage = bmImage;
            this.real = real;
            this.dummy = dummy;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            // A malformed URL or network error is caught and leaves bitmap null; decodeStream also
            // returns null for data it cannot decode.
            try (InputStream in = new URL(urldisplay).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            // Example: a row bound to product A is rebound to B; A's task finishes late, finds B's
            // task in the tag and returns without touching the row.
            if (bmImage.getTag() != this)
                return;
            // A null result clears the image yet still shows the real layout; taps on it are then
            // ignored by ImageClickListener.
            bmImage.setImageBitmap(result);
            real.setVisibility(View.VISIBLE);
            dummy.setVisibility(View.GONE);
        }
    }


    class ImageClickListener implements View.OnClickListener {
        private final MyViewHolder holder;
        ImageClickListener(MyViewHolder mholder) {
            holder = mholder;
        }

        public void onClick(View v) {
            // No image to enlarge when the download failed
            if (!(holder.image.getDrawable() instanceof BitmapDrawable)
                    || ((BitmapDrawable) holder.image.getDrawable()).getBitmap() == null) {
                return;
            }
            // mainactivity must have been set through setAction before this runs, or this call
            // throws NullPointerException.
            mainactivity.enlarge(((BitmapDrawable) holder.image.getDrawable()).getBitmap());
        }
    }
}
