/*
 * The PlataVoz plugin, which MainActivity registers on the bridge. No method of it is called yet.
 */
package com.selsavo.plata;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "PlataVoz")
public class PlataVozPlugin extends Plugin {
}
