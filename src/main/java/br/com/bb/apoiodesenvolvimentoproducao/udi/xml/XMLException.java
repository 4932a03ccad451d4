/*
 * Unchecked exception, so callers need not declare or catch it.
 */
package br.com.bb.apoiodesenvolvimentoproducao.udi.xml;

public class XMLException extends RuntimeException{

	public XMLException(String message){
		super(message);
	}

	/**
	 * Copies only the message; the wrapped exception is not kept as the cause.
	 */
	public XMLException(Exception e){
		super(e.getMessage());
	}

	public XMLException(){
		super();
	}
}
