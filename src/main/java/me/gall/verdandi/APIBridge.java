package me.gall.verdandi;

public final class APIBridge {
	
	private static IGraphics graphicsUtil;
	private static ILogger logger;
	private static IDevice deviceUtil;
	private static IControl controlUtil;
	private static ISocial        snsUtil;
	private static IPayment        paymentUtil;

	public static IControl getControlUtil() throws APINotAvailableException {
		if( controlUtil == null )
			controlUtil = (IControl) getInterfaceImpl( "Control" );
		return controlUtil;
	}

	public static IDevice getDeviceUtil() throws APINotAvailableException {
		if( deviceUtil == null )
			deviceUtil = (IDevice) getInterfaceImpl( "Device" );
		return deviceUtil;
	}

	public static IGraphics getGraphicsUtil() throws APINotAvailableException {
		if( graphicsUtil == null ){
            graphicsUtil = (IGraphics) getInterfaceImpl( "Graphics" );
        }
		return graphicsUtil;
	}

	private static Object getInterfaceImpl( String itfId ) throws APINotAvailableException {
		String implCls = "me.gall.verdandi.impl." + itfId;
		try {
			return Class.forName( implCls ).newInstance();
		} catch ( InstantiationException e ) {
			throw new APINotAvailableException(implCls + " could not be right instantiation. Check if you are using a wrong implements lib jar." );
		} catch ( IllegalAccessException e ) {
			throw new APINotAvailableException(implCls + " could not be access. Wired..." );
		} catch ( ClassNotFoundException e ) {
			throw new APINotAvailableException(implCls + " is not found in the classpath. Check if the lib jar is right included and imported." );
		}
	}

	public static ILogger getLoggerUtil() throws APINotAvailableException {
		if( logger == null )
			logger = (ILogger) getInterfaceImpl( "Logger" );
		return logger;
	}

	public static IPayment getPaymentUtil() throws APINotAvailableException {
		if( paymentUtil == null )
			paymentUtil = (IPayment) getInterfaceImpl( "Payment" );
		return paymentUtil;
	}

	public static ISocial getSNSUtil() throws APINotAvailableException {
		if( snsUtil == null ){
			snsUtil = (ISocial) getInterfaceImpl( "Social" );
        }
		
		return snsUtil;
	}
}
