package com.calretro.busquery.prepareData;

/**
 * A thread that downloads a file through the given builder and records the result.
 */
public class DownloadThread4 extends Thread{
	final MetroRouteDataBuilder builder;
	private String url;
	private String filePath;
	private String httpMethod;
	public DownloadThread4(MetroRouteDataBuilder prepareMetro,String url, String filePath, String httpMethod) {
		super();
		this.builder = prepareMetro;
		this.url = url;
		this.filePath= filePath;
		this.httpMethod = httpMethod;
		
	}
	
	@Override
	public void run(){
		MetroRouteDataBuilder prepareMetro = this.builder;
		// The result goes into the builder's shared flag instead of being returned, so read it
		// only after join().
		prepareMetro.downloadSucceeded = prepareMetro.downloadFile(url, filePath, httpMethod);
	}

}
