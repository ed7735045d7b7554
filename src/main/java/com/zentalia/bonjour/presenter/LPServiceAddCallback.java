/*
 * Single-method callback that receives a ZentaLiaService when one is added.
 */
package com.zentalia.bonjour.presenter;

import com.zentalia.bonjour.model.ZentaLiaService;

public interface LPServiceAddCallback {
    void LPServiceAdd(ZentaLiaService service);
}
