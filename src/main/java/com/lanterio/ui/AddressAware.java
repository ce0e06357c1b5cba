package com.lanterio.ui;

/**
 * A dial-pad part that works on the number field: it is handed the field once the layout exists.
 */
public interface AddressAware {
    void setAddressWidget(AddressText address);
}
