// Stand-in for com.decoder.CharsetDetector, a charset detector that no registry serves under this name.
// Its callers use the API of ICU4J's detector, so this hands on to it whole.
package com.decoder;

public class CharsetDetector extends com.ibm.icu.text.CharsetDetector {
}
