/*
 * Drives CarController and CarPopup from Web through MockMvc, sending several requests on one
 * MockHttpSession to act as one user. The tests cover the form kept in session, redirects carrying
 * messages and field errors, binding through the controller's editors, date binding on many
 * threads, wizard paging, displaytag paging, popups returning values as a script, the per-request
 * list cache and download. Security and request holders are thread-local, so they are cleared
 * after each test.
 */
package it.mice.voila.runtime.springmvc.controller;

import static it.mice.voila.runtime.springmvc.Web.*;
import static org.junit.Assert.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

import it.mice.voila.runtime.entity.Entity;
import it.mice.voila.runtime.security.UserDetailImpl;
import it.mice.voila.runtime.service.EntityService;
import it.mice.voila.runtime.springmvc.editors.BlobEditor;
import it.mice.voila.runtime.springmvc.form.JfFormBean;
import it.mice.voila.runtime.springmvc.util.SpringMvcUtil;
import it.mice.voila.runtime.util.UserMessages;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Test;
import org.springframework.context.MessageSourceResolvable;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartHttpServletRequest;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.multipart.commons.CommonsMultipartFile;

public class ControllerTest {

	/**
	 * Shared by the requests of one test, so what one request stores in the session reaches the
	 * next.
	 */
	private MockHttpSession session = new MockHttpSession();
	private MockMvc mvc = mvc(new CarController(), new CarPopup());

	@After
	public void clear() {
		SecurityContextHolder.clearContext();
		// The list handler test sets request attributes on this thread; resetting keeps them from
		// reaching other tests.
		RequestContextHolder.resetRequestAttributes();
	}

	private CarForm form(MvcResult result) {
		return (CarForm) result.getModelAndView().getModel().get("carForm");
	}

	private BindingResult errors(MvcResult result) {
		// Binding errors sit in the model under BindingResult's prefix followed by the form name.
		return (BindingResult) result.getModelAndView().getModel().get(BindingResult.MODEL_KEY_PREFIX + "carForm");
	}

	@Test
	public void formIsKeptInSessionAndExposedUnderTheModelKeys() throws Exception {
		mvc.perform(get("/car/edit/7").session(session)).andExpect(view().name("carEdit")).andExpect(model().attribute("objectId", "7"))
				.andExpect(model().attribute("formId", "carForm")).andExpect(model().attribute("uniqueObjectId", "carForm@7"))
				.andExpect(model().attribute("carForm", session.getAttribute("carForm")));
		assertEquals("carForm", session.getAttribute("formId"));
		assertEquals("carEdit", session.getAttribute(SpringMvcUtil.LAST_VIEW_NAME));
		mvc.perform(post("/car/bind").param("name", "Punto").session(session));
		// The second request bound into the session's form, so the name survives after it.
		assertEquals("Punto", ((CarForm) session.getAttribute("carForm")).getName());
	}

	@Test
	public void saveRedirectsUnderTheControllerUrlWithJumpToAndCarriesMessagesAndFieldErrors() throws Exception {
		mvc.perform(post("/car/save").param("jumpTo", "home").session(session)).andExpect(redirectedUrl("/car/edit/1?tab=2&jumpTo=home"));
		// The GET after the redirect finds the message as request attribute message and the field
		// error back in the binding result; the flash map left in the session is then empty.
		MvcResult result = mvc.perform(get("/car/edit/1").session(session)).andReturn();
		assertEquals("message.genericUpdate,", keys((UserMessages) result.getRequest().getAttribute("message")));
		assertEquals("err.name", errors(result).getFieldError("name").getCode());
		assertEquals("", flash(session));
	}

	@Test
	public void bindsRequestTextThroughTheControllerEditors() throws Exception {
		final DiskFileItem item = new DiskFileItem("file", "text/plain", false, "a.txt", 1024, null);
		try (OutputStream out = item.getOutputStream()) {
			out.write("hello".getBytes());
		}
		// Text in the shapes the editors read: a day/month/year date, the same with a time, a
		// decimal with a comma, an empty name, WKT geometry and a count that is not a number.
		MvcResult result = mvc.perform(fileUpload("/car/bind").param("day", "31/12/2020").param("at", "31/12/2020 10:30").param("price", "1,5")
				.param("name", "").param("geom", "POINT (1 2)").param("count", "x").session(session).with(request -> {
					((MockMultipartHttpServletRequest) request).addFile(new CommonsMultipartFile(item));
					return request;
				})).andReturn();
		CarForm form = form(result);
		assertEquals("31/12/2020", new SimpleDateFormat("dd/MM/yyyy").format(form.getDay()));
		assertEquals("2020-12-31 10:30:00.0", form.getAt().toString());
		assertEquals(new BigDecimal("1.5"), form.getPrice());
		// Bound as 1.5 but shown back to the page in its comma form.
		assertEquals("1,5", errors(result).getFieldValue("price"));
		assertNull(form.getName());
		assertEquals("hello", IOUtils.toString(form.getFile().getBinaryStream()));
		assertEquals(2.0, form.getGeom().getCoordinate().y, 0);
		Object label = errors(result).getFieldError("count").getArguments()[0];
		// count x is the only binding error, and its label argument tries the form-specific code
		// before the generic one.
		assertArrayEquals(new String[] { "label.carForm.count", "label.count" }, ((MessageSourceResolvable) label).getCodes());
		assertEquals(1, errors(result).getErrorCount());
	}

	@Test
	public void blobEditorWithoutAFileGivesNoBlob() {
		BlobEditor editor = new BlobEditor();
		editor.setValue(null);
		assertNull(editor.getValue());
	}

	@Test
	public void datesBoundOnManyThreadsAtOnceKeepTheirValues() throws Exception {
		// mvc(car) is called only to give car its validator factory and binding error processor;
		// the MockMvc it returns is not kept.
		final CarController car = new CarController();
		mvc(car);
		List<Callable<String>> binds = new ArrayList<Callable<String>>();
		for (int t = 0; t < 800; t++) {
			// 800 distinct dates: day 1 to 28 so every month accepts it, month 1 to 12, year from
			// 1900; t = 799 gives 16/08/2699.
			final String day = String.format("%02d/%02d/%d", t % 28 + 1, t % 12 + 1, 1900 + t);
			binds.add(() -> {
				ServletRequestDataBinder binder = new ServletRequestDataBinder(new CarForm());
				car.initBinder(null, binder);
				// Each task builds its own binder and lets the controller register its editors,
				// then converts the day to a Date and, with 10:30 added, to a Timestamp.
				return binder.convertIfNecessary(day, Date.class).getTime() + " " + binder.convertIfNecessary(day + " 10:30", Timestamp.class);
			});
		}
		ExecutorService pool = Executors.newFixedThreadPool(8);
		List<Future<String>> together = pool.invokeAll(binds);
		pool.shutdown();
		for (int t = 0; t < binds.size(); t++) {
			// Each parallel result must equal a rerun of the same task on this thread, so any
			// formatter state shared between threads would show up as a mismatch.
			assertEquals(binds.get(t).call(), together.get(t).get());
		}
	}

	@Test
	public void formWithoutTabsIsItsOwnFirstAndLastWizardPage() {
		JfFormBean form = new JfFormBean() {
			private static final long serialVersionUID = 1L;
		};
		assertTrue(form.isFirstWizardPage() && form.isLastWizardPage());
	}

	@Test
	public void wizardAdvancesOnlyWhenTheGroupValidatesAndStopsAtTheLastVisibleTab() throws Exception {
		MvcResult result = mvc.perform(post("/car/nextPage").param("pageStatus", "EDIT").session(session)).andReturn();
		// Code is missing, so the Step2 NotNull check fails and the form stays on tab 0.
		assertEquals("NotNull", errors(result).getFieldError("code").getCode());
		assertEquals(0, form(result).getTabIndex());
		// Code is set now, so validation passes and the form advances; the next request sends no
		// code, but the session's form still holds X.
		mvc.perform(post("/car/nextPage").param("code", "X").session(session));
		result = mvc.perform(post("/car/nextPage").session(session)).andReturn();
		CarForm form = form(result);
		assertEquals("end", form.getCurrentTabName());
		assertTrue(form.isLastWizardPage());
		form.prevPage();
		// One step back from end reaches the first page, so the middle tab is not a stop for this
		// form.
		assertTrue(form.isFirstWizardPage());
	}

	@Test
	public void readsDisplaytagPagingAndSortAndTheCurrentUser() throws Exception {
		SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(new UserDetailImpl("mario", "", true, true, true,
				true, Collections.<GrantedAuthority> emptyList(), null), null));
		// Displaytag parameters for table car: page 3 with page size 10 gives first result 20, and
		// sort column 2 comes back as the order.
		mvc.perform(get("/car/list").param("d-car-p", "3").param("d-car-s", "2").param("d-car-n", "1")).andExpect(model().attribute("first", 20))
				.andExpect(model().attribute("order", "2")).andExpect(model().attribute("user", "mario"));
	}

	@Test
	public void popupOpensWithTheInputParametersAndReturnsTheChosenValuesAsScript() throws Exception {
		// popup.i.parm names the input model, and popup.i.parm.model says its value comes from
		// request parameter carModel; the redirect passes Fiat 500 URL-encoded as Fiat+500.
		mvc.perform(get("/car/popupOn").param("popup.url", "/popup/car/list").param("popup.i.parm", "model").param("popup.i.parm.model", "carModel")
				.param("carModel", "Fiat 500").session(session)).andExpect(redirectedUrl("/popup/car/list?model=Fiat+500&&popupNoClearFilterParameters="));
		CarForm popupForm = new CarForm();
		popupForm.setPopupReturnParameters("name,price");
		MockHttpSession popupSession = new MockHttpSession();
		// The popup controller finds its form in the session under popupCarForm, and the return
		// parameters select name and price.
		popupSession.setAttribute("popupCarForm", popupForm);
		String script = mvc.perform(get("/popup/car/choose").session(popupSession)).andReturn().getResponse().getContentAsString();
		assertTrue(script, script.startsWith("<script type=\"text/JavaScript\">var dialogArguments = eval({"));
		assertTrue(script, script.contains("\"name\":\"\\u003cPunto>\"") && script.contains("\"price\":\"1,5\""));
		assertTrue(script, script.endsWith("});parent.closePopupDialog(true, dialogArguments);</script>"));
		// Choosing removes the popup form from the session, so it is put back before each further
		// request.
		assertNull(popupSession.getAttribute("popupCarForm"));
		popupSession.setAttribute("popupCarForm", popupForm);
		String undo = mvc.perform(get("/popup/car/undoSelection").session(popupSession)).andReturn().getResponse().getContentAsString();
		assertTrue(undo, undo.contains("\"price\":\"\"") && undo.contains("\"name\":\"\""));
		popupForm.setPopupReturnParameters("name,day.time");
		popupSession.setAttribute("popupCarForm", popupForm);
		script = mvc.perform(get("/popup/car/choose").session(popupSession)).andReturn().getResponse().getContentAsString();
		// A nested path over a null day comes out as a nested object whose time is empty.
		assertTrue(script, script.contains("\"day\":{\"time\":\"\"}"));
	}

	@Test
	public void popupWithoutInputParametersOpensTheChooser() throws Exception {
		mvc.perform(get("/car/popupOn").param("popup.url", "/popup/car/list").param("popup.o.parm", "name").session(session))
				.andExpect(redirectedUrl("/popup/car/list?&popupNoClearFilterParameters="));
		mvc.perform(get("/car/popupOn").param("popup.url", "http://example.org/list").session(session))
				.andExpect(redirectedUrl("/http://example.org/list?&popupNoClearFilterParameters="));
		mvc.perform(get("/car/popupOn").param("popup.url", "/popup/car/list").param("popup.o.parm", "day.time").param("popup.o.parm.day.time", "when")
				.session(session));
		mvc.perform(get("/popup/car/choose").session(session)).andExpect(redirectedUrl("/?")); // back to the page under the chooser
	}

	@Test
	public void listHandlerAsksTheServiceOncePerRequest() {
		final int[] calls = { 0 };
		@SuppressWarnings("unchecked")
		EntityService<Entity> service = (EntityService<Entity>) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { EntityService.class }, (proxy, method, args) -> {
					calls[0]++;
					return new ArrayList<Entity>();
				});
		AbstractListHandler handler = new AbstractListHandler() {
		};
		for (int i = 0; i < 2; i++) {
			RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
			// Within one request both calls give the same list, so the service runs once per
			// request: two calls after the loop.
			assertSame(handler.getList(service), handler.getList(service, true));
		}
		// Still on the second request, getList(service) is answered from the cache while the
		// three-argument variant queries again, making the third call.
		assertNotSame(handler.getList(service), handler.getList(service, false, true));
		assertEquals(3, calls[0]);
	}

	@Test
	public void downloadWritesTheAttachment() throws Exception {
		// The three-byte blob becomes the body, with the PDF content type and an attachment
		// disposition naming a.pdf.
		mvc.perform(get("/car/download/1")).andExpect(content().string("PDF")).andExpect(content().contentType("application/pdf"))
				.andExpect(header().string("Content-disposition", "attachment; filename=\"a.pdf\""));
	}
}
