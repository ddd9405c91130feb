/*
 * Carries a response code and body, writes them as a JSON object with "code" and "body", and
 * parses that form back. A positive numeric code takes precedence over the status when
 * serializing. The HttpStatusCode constructors and setStatusCode keep both values in step, while
 * setCode changes only the number. The body lives either as a string or as a JsonNode, depending
 * on how the packet was parsed.
 */
package com.weibo.vintage.model;

import com.weibo.vintage.json.JsonBuilder;
import com.weibo.vintage.json.JsonUtil;
import com.weibo.vintage.utils.JsonHelper;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;

public class ResponsePacket {
	private HttpStatusCode statusCode = HttpStatusCode.OK;
	private int code;
	private String body;
	private JsonNode jsonNodeBody;

	/**
	 * statusCode stays at its OK default here, so it may disagree with the given code.
	 */
	public ResponsePacket(int code, String body) {
		super();
		this.code = code;
		this.body = body;
	}
	
	public ResponsePacket(HttpStatusCode statusCode, String body) {
		super();
		this.statusCode = statusCode;
		this.body = body;
		this.code = statusCode.getCode();
	}

    public ResponsePacket(HttpStatusCode statusCode, JsonNode jsonNde) {
        super();
        this.statusCode = statusCode;
        this.jsonNodeBody = jsonNde;
        this.code = statusCode.getCode();
    }
	public ResponsePacket(HttpStatusCode statusCode) {
		super();
		this.statusCode = statusCode;
		this.code = statusCode.getCode();
	}
	
	/**
	 * code stays 0, so toJson writes statusCode.toString() in place of a number.
	 */
	public ResponsePacket(String body) {
		super();
		this.body = body;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	/**
	 * A positive code is written as a digit string, e.g. 200 becomes "200". Zero or negative falls
	 * back to the status text. Only the string body is written; jsonNodeBody is never included.
	 */
	public String toJson() {
		JsonBuilder jb = new JsonBuilder();
        if(this.code>0){
            jb.append("code", String.valueOf(this.code));
        }else{
            jb.append("code", this.statusCode.toString());
        }
		jb.append("body", this.body);
		return jb.flip().toString();
	}
	
	/**
	 * With the flag set, the body goes to JsonBuilder as raw JSON instead of a quoted string, and
	 * a blank body becomes "{}".
	 */
	public String toJson(boolean appendJsonBuilder) {
		JsonBuilder jb = new JsonBuilder();
		if (this.code > 0) {
			jb.append("code", String.valueOf(this.code));
		} else {
			jb.append("code", this.statusCode.toString());
		}
		if(appendJsonBuilder) {
			if(StringUtils.isNotBlank(body)) {
				jb.append("body", new JsonBuilder(body, true));
			} else {
				jb.append("body", new JsonBuilder("{}", true));
			}
		} else {
			jb.append("body", this.body);
		}
		return jb.flip().toString();
	}

    @Override
	public String toString() {
		return toJson();
	}

	public static ResponsePacket parser(String json) {
	    return parser(json,false);
	}
	/**
	 * Returns null for null, empty or unparseable input. A missing code becomes "" before
	 * HttpStatusCode.parser sees it. With isJsonNode true, the body subtree goes to jsonNodeBody
	 * and body stays null, so toJson would then write a null body.
	 */
	public static ResponsePacket parser(String json,boolean isJsonNode) {
		if (json == null || json.isEmpty()) {
			return null;
		}
		JsonNode jsNode = JsonHelper.parserStringToJsonNode(json);
		if (jsNode == null) {
			return null;
		}
		String code = JsonUtil.getJsonTextValue(jsNode.get("code"), "");
		if(false==isJsonNode){
		    String body = JsonUtil.getJsonTextValue(jsNode.get("body"), "");
            return new ResponsePacket(HttpStatusCode.parser(code), body);
		}else{
		    return new ResponsePacket(HttpStatusCode.parser(code), jsNode.get("body"));
		}
	}

	public HttpStatusCode getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(HttpStatusCode statusCode) {
		this.statusCode = statusCode;
		this.code = statusCode.getCode();
	}
	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public JsonNode getJsonNodeBody() {
        return jsonNodeBody;
    }

    public void setJsonNodeBody(JsonNode jsonNodeBody) {
        this.jsonNodeBody = jsonNodeBody;
    }

}
