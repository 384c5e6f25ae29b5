package com.cyreza.base;

import java.util.HashMap;

/** What every stored object offers: check, fill, load, add, save, remove and (de)activate. */
public interface AiOT {

	String checkMemberVars(boolean pNew);

	boolean populateMemberVars(HashMap<String, String> pData);

	void assignMemberVars();

	int add();

	int save();

	boolean remove(boolean pPermanent);

	boolean setActive(int pState);
}
