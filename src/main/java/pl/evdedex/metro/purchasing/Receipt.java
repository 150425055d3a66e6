package pl.evdedex.metro.purchasing;

/**
 * The store's proof of a purchase. toString() gives the receipt as the entitlement service
 * validates it.
 */
public class Receipt
{
  public final String productId;
  private final String _receipt;

  public Receipt(String productId, String receipt)
  {
    this.productId = productId;
    _receipt = receipt;
  }

  @Override
  public String toString()
  {
    return _receipt;
  }
}
