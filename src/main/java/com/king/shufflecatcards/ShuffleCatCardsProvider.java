package com.king.shufflecatcards;

import com.king.core.CrossKingAppProvider;

/**
 * This app's key/value provider, shared with the maker's other apps of the same signature.
 */
public class ShuffleCatCardsProvider extends CrossKingAppProvider {
}
