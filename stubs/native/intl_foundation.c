/* Stand-in for the INTL SDK's native libINTLFoundation (the maker's code is not here): it only has
 * to load. */
void intl_foundation_stub(void) {}
