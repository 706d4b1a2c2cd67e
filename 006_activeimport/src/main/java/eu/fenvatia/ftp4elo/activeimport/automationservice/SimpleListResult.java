/*
 * Carries a list result exchanged as JSON with a registered server function: a list of arbitrary
 * objects plus id, detail, status code and exception text. toJson writes it through Gson with
 * dates as yyyyMMddHHmmss and optional pretty printing and null output, while fromJson parses it
 * with default Gson settings.
 */
package eu.fenvatia.ftp4elo.activeimport.automationservice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;

public class SimpleListResult {
	/**
	 * When parsed by Gson, JSON objects in this list become maps and JSON numbers become doubles.
	 */
	private ArrayList<Object> result = new ArrayList<Object>();
	private String detail = null;
	private String id = null;
	/**
	 * Defaults to OK, so JSON without a code field reads as OK.
	 */
	private ResponseCode code = ResponseCode.OK;
	private String exceptionText = null;

	public ArrayList<Object> getResult() {
		return result;
	}

	public void setResult(ArrayList<Object> result) {
		this.result = result;
	}
	
	
	public String toJson() {
		return toJson(false, false);
	}
	
	public String toJson(boolean prettyPrint, boolean serializeNulls) {
		GsonBuilder gb = new GsonBuilder();
		if ( prettyPrint ) gb.setPrettyPrinting();
		gb.setDateFormat("yyyyMMddHHmmss");
		if ( serializeNulls ) gb.serializeNulls();
		
		Gson gson = gb.create();
		
		return gson.toJson(this);
	}
	
	public static SimpleListResult fromJson(String json) {
		Gson gson = new Gson();
		return gson.fromJson(json, SimpleListResult.class);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public ResponseCode getCode() {
		return code;
	}

	public void setCode(ResponseCode code) {
		this.code = code;
	}

	public String getExceptionText() {
		return exceptionText;
	}

	public void setExceptionText(String exceptionText) {
		this.exceptionText = exceptionText;
	}
	
	
}
