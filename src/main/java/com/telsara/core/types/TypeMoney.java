package com.telsara.core.types;

/**
 * <br>TypeMoney- Handles validation, parsing and formatting of Money data
 */

public class TypeMoney extends TypeNumber {

  /**
   * <br>Create a new type representing a currency amount that allows negative amounts
   *
   * @param iDecPlaces the number of decimal places for the money
   * @param bCanBlank true when client says it is ok to have null values
   */
  public TypeMoney(int iDecPlaces, boolean bCanBlank) {
    // No minimum or maximum value is given, so amounts are bounded only by the other settings.
    super(iDecPlaces, bCanBlank, null, null, true, true, true, 25);
  }

  /**
   * <br>Create a new type representing a currency amount that optionally allows negative amounts
   *
   * @param iDecPlaces the number of decimal places for the money
   * @param bCanBlank true when client says it is ok to have null values
   * @param bCanHaveNegativeAmounts true when the client says negative amounts can occur (credits)
   */
  public TypeMoney(int iDecPlaces, boolean bCanBlank, boolean bCanHaveNegativeAmounts) {
    // The same settings as the two-argument constructor, except that the sign is chosen by the
    // caller.
    super(iDecPlaces, bCanBlank, null, null, bCanHaveNegativeAmounts, true, true, 25);
  }

  /**
   * <br>return an integer defining the appropriate database type used to
   * represent a coda type
   * @return generic type
   */

  @Override
  public int getDBModelType() {
    return 10;
  }

  /**
   * <br>Test whether this type is the same as another
   *
   * @param otherType the type to test against
   */
  @Override
  public boolean same(IType<?> otherType) {
    // Only TypeMoney or a subclass can match. A plain TypeNumber with the same settings does not.
    if (!(otherType instanceof TypeMoney)){
      return false;
    }
    return super.same(otherType);
  }

} // end TypeMoney
// ---------------------------------------------------------------------------
