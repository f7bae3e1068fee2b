/*
 * Holds one product's name, description, price and image URL as strings, set once by the
 * constructor and read through getters.
 */
package hmr.pio.adapter;

public class Product {

    private String name, description, price, image;

    public Product(String name, String description, String price, String image) {
        this.name = name;
        this.description = description;
        this.price = price;
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    /** The URL of the product's image. */
    public String getImage() {
        return image;
    }
}
