// Stand-in for AIR's FREFunction (AIR's Java API, which no registry serves): the members this extension uses.
package com.adobe.fre;

public interface FREFunction {
    FREObject call(FREContext ctx, FREObject[] args);
}
