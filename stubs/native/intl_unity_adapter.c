/* Stand-in for the INTL SDK's native libINTLUnityAdapter (the maker's code is not here): it only
 * has to load. */
void intl_unity_adapter_stub(void) {}
