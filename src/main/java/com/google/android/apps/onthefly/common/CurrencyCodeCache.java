/*
 * Memoizes CurrencyCode.valueOf lookups by their string in a per-instance HashMap.
 */
package com.google.android.apps.onthefly.common;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * A wrapper around the CurrencyCode enum which caches values for reuse.
 */
class CurrencyCodeCache {
    
  private final Map<String, CurrencyCode> cache = Maps.newHashMapWithExpectedSize(1);
    
  public CurrencyCode getCurrencyCode(String currenyCodeValue) {
    CurrencyCode currencyCodeEnum = cache.get(currenyCodeValue);
    if (currencyCodeEnum == null) {
      // An unknown or null code throws here, so nothing gets cached for it.
      currencyCodeEnum = CurrencyCode.valueOf(currenyCodeValue);
      cache.put(currenyCodeValue, currencyCodeEnum);
    }
    return currencyCodeEnum;
  }
}
