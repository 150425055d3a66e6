/*
 * Plain error payload: an HTTP status, an error code and a message, plus two shared error-code
 * string values.
 */
package pl.evdedex.metro.entitlement;

public class ErrorResponse
{
  public static String INVALID_PURCHASE = "INVALID_PURCHASE";
  public static String PROJECT_CONFIGURATION = "PROJECT_CONFIGURATION";

  public int httpStatus = -1;
  public String errorCode = null;
  public String errorMessage = null;
}
