/*
 * Value object for one offer, whose toString, equals and hashCode are built from the same six
 * fields through Guava helpers.
 */
package pl.evdedex.metro.entitlement;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

public class Offer
{
  public String id = null;
  public String type = null;
  public String label = null;
  public String description = null;
  public String price = null;
  public boolean isAvailable = false;
  public boolean isFree = false;

  /**
   * The type field is left out here, just as it is left out of equals and hashCode.
   */
  public String toString()
  {
    return MoreObjects.toStringHelper(this)
        .add("id", id)
        .add("label", label)
        .add("description", description)
        .add("isAvailable", isAvailable ? "true" : "false")
        .add("isFree", isFree ? "true" : "false")
        .add("price", price)
        .toString();
  }

  /**
   * Two offers are equal when id, label, description, price and both flags match, and type is not
   * compared. A null or non-Offer argument gives false.
   */
  public boolean equals(Object o)
  {
    boolean equal = false;

    if (o instanceof Offer)
    {
      Offer other = (Offer) o;

      return Objects.equal(this.id, other.id)
              &&
              Objects.equal(this.label, other.label)
              &&
              Objects.equal(this.description, other.description)
              &&
              Objects.equal(this.isAvailable, other.isAvailable)
              &&
              Objects.equal(this.isFree, other.isFree)
              &&
              Objects.equal(this.price, other.price);
    }
    return equal;
  }

  public int hashCode()
  {
    // Hashes the same fields that equals compares, so equal offers get equal hash codes.
    return Objects.hashCode(id, label, description, isAvailable, isFree, price);
  }
}
