/*
 * A plain data holder of six package-private int fields with no behaviour.
 */
package com.drarivel.jpos;

public class PosKey  {
	int nIndex;
	int nPrefix;
	int nPrefixModFlags;
	int nSet1ScanCode;
	int nSet1ScanCodeModFlags;
	int nPosKeyData;
}
