package pl.evdedex.metro.purchasing;

/**
 * A product as the store sells it, with the store's formatted price.
 */
public class Product
{
  public final String id;
  public final String price;

  public Product(String id, String price)
  {
    this.id = id;
    this.price = price;
  }
}
