/*
 * Exercises several runtime support pieces with JUnit 4: the info bar gathering messages from
 * brokers, the log4j layout header, the file system resource that creates its folder, and the bean
 * factory locator reached through GlobalContext. Each test builds its own objects. Only the
 * locator tests share state, namely the contexts the locator keeps, which is why they release
 * every reference they take.
 */
package it.mice.voila.runtime;

import static org.junit.Assert.*;

import it.mice.voila.runtime.infobar.GenericDelegatingMessageBrokerImpl;
import it.mice.voila.runtime.infobar.InfoBarManagerImpl;
import it.mice.voila.runtime.infobar.MessageBroker;
import it.mice.voila.runtime.log4j.HostNamePatternLayout;
import it.mice.voila.runtime.resources.FileSystemResourceAutoCreate;
import it.mice.voila.runtime.util.BeanFactoryReference;
import it.mice.voila.runtime.util.GlobalContext;
import it.mice.voila.runtime.util.UserMessage;

import java.io.File;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.BeansException;

public class SupportTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Builds a broker over a two-entry map whose LinkedHashMap order fixes the message order.
	 * method names the method called on the map. property, when not null, is read from each
	 * element: "values" with "messageKey" gives "msg.one" and "msg.two", while "keySet" with null
	 * gives "a" and "b".
	 */
	private GenericDelegatingMessageBrokerImpl broker(String method, String property) {
		Map<String, Object> source = new LinkedHashMap<String, Object>();
		source.put("a", new UserMessage("msg.one"));
		source.put("b", new UserMessage("msg.two"));
		GenericDelegatingMessageBrokerImpl broker = new GenericDelegatingMessageBrokerImpl();
		broker.setDelegatedMessageBroker(source);
		broker.setMethodToCall(method);
		broker.setReturnListMessageProperty(property);
		return broker;
	}

	@Test
	public void infoBarGathersTheMessagesOfItsBrokers() {
		InfoBarManagerImpl bar = new InfoBarManagerImpl();
		// The middle broker is a lambda answering null, and the expected list shows that such an
		// answer adds nothing. The other brokers' messages follow in array order.
		bar.setMessageBrokers(new MessageBroker[] {broker("values", "messageKey"), () -> null, broker("keySet", null)});
		assertEquals(Arrays.asList("msg.one", "msg.two", "a", "b"), bar.getMessageList());
	}

	/**
	 * The map has no method named "messages", so asking for the messages must fail with a runtime
	 * exception.
	 */
	@Test(expected = RuntimeException.class)
	public void brokerFailsOnAMissingMethod() {
		broker("messages", null).getMessages();
	}

	@Test
	public void layoutHeaderNamesTheHost() throws Exception {
		// The expected header is built from the local host name, so the test holds on any machine.
		assertEquals("Ambiente: " + InetAddress.getLocalHost().getHostName() + "|Altre info: ",
				new HostNamePatternLayout().getHeader());
	}

	@Test
	public void resourceCreatesItsFolder() throws Exception {
		// The folder is two levels below the temporary root, so afterPropertiesSet must create the
		// intermediate folder as well. TemporaryFolder deletes the tree after the test.
		File dir = new File(folder.getRoot(), "a/b");
		new FileSystemResourceAutoCreate(dir).afterPropertiesSet();
		assertTrue(dir.isDirectory());
	}

	@Test
	public void globalContextSharesTheContextOfBeanRefContext() {
		// Two uses of the same key must give the same factory instance, and the "greeting" bean
		// comes from that context. Releasing both references keeps the locator's reference count
		// balanced.
		BeanFactoryReference first = GlobalContext.getBeanFactoryLocator().useBeanFactory("runtimeContext");
		BeanFactoryReference second = GlobalContext.getBeanFactoryLocator().useBeanFactory("runtimeContext");
		assertSame(first.getFactory(), second.getFactory());
		assertEquals("ciao", first.getFactory().getBean("greeting"));
		first.release();
		second.release();
	}

	/**
	 * A key not defined in any context is refused with a BeansException.
	 */
	@Test(expected = BeansException.class)
	public void globalContextRefusesAnUnknownKey() {
		GlobalContext.getBeanFactoryLocator().useBeanFactory("missing");
	}
}
