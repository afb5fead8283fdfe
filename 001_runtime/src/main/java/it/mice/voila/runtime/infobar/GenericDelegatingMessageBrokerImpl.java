/*
 * Adapts any object into a MessageBroker through reflection. getMessages calls the configured
 * no-argument public method on the delegate and treats the result as a collection. Each element
 * becomes a string, either from a named bean property read with PropertyUtils or from toString.
 * The delegate and method name must be set before getMessages runs.
 */
package it.mice.voila.runtime.infobar;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.beanutils.PropertyUtils;

public class GenericDelegatingMessageBrokerImpl implements MessageBroker{

	private Object delegatedMessageBroker = null;
	private String methodToCall = null;	
	private String 
	returnListMessageProperty = null;
	
	
	
	
	
	/**
	 * @return Returns the messageBroker.
	 */
	public Object getDelegatedMessageBroker() {
		return delegatedMessageBroker;
	}
	/**
	 * @return Returns the methodToCall.
	 */
	public String getMethodToCall() {
		return methodToCall;
	}
	/**
	 * @return Returns the returnListMessageProperty.
	 */
	public String getReturnListMessageProperty() {
		return returnListMessageProperty;
	}
	/**
	 * @param messageBroker The messageBroker to set.
	 */
	public void setDelegatedMessageBroker(Object messageBroker) {
		this.delegatedMessageBroker = messageBroker;
	}
	/**
	 * @param methodToCall The methodToCall to set.
	 */
	public void setMethodToCall(String methodToCall) {
		this.methodToCall = methodToCall;
	}
	/**
	 * @param returnListMessageProperty The returnListMessageProperty to set.
	 */
	public void setReturnListMessageProperty(String returnListMessageProperty) {
		this.returnListMessageProperty = returnListMessageProperty;
	}
	public Collection<String> getMessages() {
		String message = null;
		Object element = null;
		Collection<String> retList = new ArrayList<String>();		
		try{
			// getMethod finds only public methods with no parameters; a null delegate or name, a
			// missing method or a failing call all end in the catch below.
			Method method = delegatedMessageBroker.getClass().getMethod(methodToCall);
			Collection<Object> result = (Collection<Object>)method.invoke(delegatedMessageBroker);
			if(result !=null){
				Iterator<Object> i = result.iterator();
				while(i.hasNext()){					
					element = i.next();
					message = "";
					//Caso in cui satà impostata la property 
					if(returnListMessageProperty!=null){
						// A null element or property value throws here; for example, a property
						// "text" reads element.getText() and then calls toString on it.
						message = PropertyUtils.getProperty(element,returnListMessageProperty).toString();
					}else{
						message = element.toString();
					}
					retList.add(message);					
				}
			}
			return retList;
		}catch(Exception e){
			// Every failure, checked or not, reaches callers as a RuntimeException that wraps the
			// original.
			throw new RuntimeException(e);
		}
	}
	
	
	
}
