/*
 * Single-method callback that receives a ZentaLiaService when one is removed.
 */
package com.zentalia.bonjour.presenter;

import com.zentalia.bonjour.model.ZentaLiaService;

public interface LPServiceRemoveCallback {
    void LPServiceRemove(ZentaLiaService service);
}
