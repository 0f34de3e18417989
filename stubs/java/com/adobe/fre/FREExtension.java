// Stand-in for AIR's FREExtension (AIR's Java API, which no registry serves): the members this extension uses.
package com.adobe.fre;

public interface FREExtension {
    void initialize();

    FREContext createContext(String tipo);

    void dispose();
}
