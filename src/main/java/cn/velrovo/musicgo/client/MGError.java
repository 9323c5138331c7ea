package cn.velrovo.musicgo.client;

public class MGError {

	public String opId;		// operation id
	public int command;		// refer MGConst.C_* for valid codes
	public int statusCode;
	
}
