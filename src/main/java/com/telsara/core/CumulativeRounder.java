package com.telsara.core;

import java.math.BigDecimal;

/**
 * A rounder that doesn't loose decimals over repeated rounding operations: the
 * rounding error of each call is carried over and added to the next value rounded.
 * 
 * @see BigDecimal
 */
public class CumulativeRounder 
{
  
  /**
   * Alocate a new CumulativeRounder with a number of <code>decimalPlaces</code>.
   * 
   * @param decimalPlaces
   */
  public CumulativeRounder(int decimalPlaces)
  {
    m_cumulativeError = new BigDecimal("0");
    m_decimalPlaces = decimalPlaces;
  }
  
  /**
   * Round the value with the number of <code>decimalPlaces</code> and store any
   * cumulative error.
   *
   * @param unroundedValue
   * @return The rounded value
   * @see BigDecimal#setScale(int, int)
   */
  public BigDecimal round(BigDecimal unroundedValue)
  {
    // The carried error is added before rounding, so each result makes up for what earlier calls
    // rounded away.
    unroundedValue = unroundedValue.add(m_cumulativeError);
    BigDecimal roundedValue = unroundedValue.setScale(m_decimalPlaces, BigDecimal.ROUND_HALF_UP);
    // Stored at the full scale of the sum and may be negative. Rounding 0.4 three times to 0
    // places gives 0, 1 (0.8, error -0.2) and 0 (0.2, error 0.2).
    m_cumulativeError = unroundedValue.subtract(roundedValue);
    return roundedValue;
  }
  
  
  /**
   * The currently stored cumulative error
   */
  public BigDecimal getCumulativeError() { return m_cumulativeError; }
  
  
  /**
   * The currently applied decimal places
   */
  public int getDecimalPlaces() { return m_decimalPlaces; }
  

  
  /**
   * A fresh rounder per call, so no error carries between arrays. An empty array gives an empty
   * array.
   */
  public static BigDecimal[] round(BigDecimal[] unroundedValues, int decimalPlaces) 
  {
    BigDecimal[] roundedValues = new BigDecimal[unroundedValues.length];
    CumulativeRounder rounder = new CumulativeRounder(decimalPlaces); 
    for (int i = 0; i < unroundedValues.length; i++) {
      roundedValues[i] = rounder.round(unroundedValues[i]);
    }
    return roundedValues;
  }
  
  private BigDecimal m_cumulativeError;
  
  private int m_decimalPlaces;
  
}
