package com.drarivel.jpos;

// Singleton holder for the service layer instance

public class LibraryLoader {	
	public static ServiceLayer SL = null;
	
	/**
	 * The first call's name and path win; later calls return that same instance whatever they
	 * pass.
	 */
	public static synchronized ServiceLayer getService(String libName, String libPath){
		if(SL == null){
			SL = new ServiceLayer(libName, libPath); 
		}
		return SL;	
	}
	
	public static void setService(ServiceLayer sl){
		SL = sl;
	}
}
