/*
 * Stands in for the web layer of a generated application so the controller tests run without a
 * container. CarForm carries one field of each type the editors bind, plus three tabs.
 * CarController and CarPopup expose the ManageController and PopupController features under /car
 * and /popup/car. mvc() builds a standalone MockMvc with the base interceptors first,
 * LastPathExceptionResolver for exceptions and view() for every view name. flash(), keys(), log()
 * and velocity() are small helpers for reading results.
 */
package it.mice.voila.runtime.springmvc;

import it.mice.voila.runtime.exception.BusinessException;
import it.mice.voila.runtime.springmvc.bean.PageStatus;
import it.mice.voila.runtime.springmvc.bean.TabInfoBean;
import it.mice.voila.runtime.springmvc.controller.DefaultController;
import it.mice.voila.runtime.springmvc.controller.ManageController;
import it.mice.voila.runtime.springmvc.controller.PopupController;
import it.mice.voila.runtime.springmvc.flashmap.FlashMap;
import it.mice.voila.runtime.springmvc.form.JfFormBean;
import it.mice.voila.runtime.springmvc.interceptors.*;
import it.mice.voila.runtime.springmvc.resolver.LastPathExceptionResolver;
import it.mice.voila.runtime.util.UserMessage;
import it.mice.voila.runtime.validator.BindingErrorProcessor;
import it.mice.voila.runtime.validator.ValidatorFactoryBean;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Timestamp;
import java.util.*;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.rowset.serial.SerialBlob;
import javax.validation.constraints.NotNull;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.log.NullLogChute;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.stereotype.Controller;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.view.AbstractView;
import org.springframework.web.servlet.view.RedirectView;

import com.vividsolutions.jts.geom.Geometry;

/**
 * La parte dell'applicazione generata che i test usano: un form, un ManageController e un PopupController,
 * MockMvc con gli interceptor nell'ordine di lavoro e una vista che scrive il proprio nome in text/html.
 */
public class Web {

	/**
	 * Marker used as a validation group: constraints tied to it run only when a caller names it,
	 * as nextPage does.
	 */
	public interface Step2 {
	}

	public static class CarForm extends JfFormBean {
		private static final long serialVersionUID = 1L;
		private String name, code;
		private Integer count;
		private BigDecimal price;
		private Date day;
		private Timestamp at;
		private Blob file;
		private Geometry geom;

		/**
		 * Checked only for Step2, so plain binding through the bind handler leaves a missing code
		 * without error.
		 */
		@NotNull(groups = Step2.class)
		public String getCode() { return code; }
		public void setCode(String code) { this.code = code; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public Integer getCount() { return count; }
		public void setCount(Integer count) { this.count = count; }
		public BigDecimal getPrice() { return price; }
		public void setPrice(BigDecimal price) { this.price = price; }
		public Date getDay() { return day; }
		public void setDay(Date day) { this.day = day; }
		public Timestamp getAt() { return at; }
		public void setAt(Timestamp at) { this.at = at; }
		public Blob getFile() { return file; }
		public void setFile(Blob file) { this.file = file; }
		public Geometry getGeom() { return geom; }
		public void setGeom(Geometry geom) { this.geom = geom; }

		@Override
		public Collection<TabInfoBean> getTabInfoBeanList() {
			// Three tabs give the wizard its pages; the wizard test walks them from main to end.
			return Arrays.asList(new TabInfoBean("main", "a", "A"), new TabInfoBean("docs", "b", "B", PageStatus.EDIT_PAGE_STATUS),
					new TabInfoBean("end", "c", "C"));
		}
	}

	@Controller
	@RequestMapping("/car/*")
	public static class CarController extends ManageController<CarForm> {
		/**
		 * The form comes from getForm(); the controller test finds this same object in the session
		 * under carForm, so later requests bind into it.
		 */
		@ModelAttribute("carForm")
		public CarForm form() { return getForm(); }

		@RequestMapping("edit/{id}")
		public String edit(@PathVariable String id, CarForm carForm, Model model) { return finalizeModelAndView("carEdit", model, carForm, id); }

		@RequestMapping("bind")
		public String bind(CarForm carForm, BindingResult result, Model model) { return finalizeModelAndView("carEdit", model, carForm); }

		@RequestMapping("nextPage")
		public String nextPage(CarForm carForm, BindingResult result, Model model) {
			// Only the Step2 group is checked, and its errors join the binding errors in the same
			// result; the page moves on only when there are none.
			getValidator().validate(carForm, result, Step2.class);
			if (!result.hasErrors()) {
				carForm.nextPage();
			}
			return finalizeModelAndView("carEdit", model, carForm);
		}

		@RequestMapping("save")
		public String save(CarForm carForm) {
			addInfoMessage("message.genericUpdate");
			addFieldError("err.name", "name");
			// A relative target: the test expects /car/edit/1?tab=2 with the request's jumpTo
			// appended, and the message and field error queued above to show up on the next
			// request.
			return redirectTo("edit/1?tab=2");
		}

		@RequestMapping("list")
		public String list(Model model) {
			// getFirstResult reads the displaytag page parameter for table car with page size 10,
			// so page 3 gives 20.
			model.addAttribute("first", getFirstResult(10, "car")).addAttribute("order", getOrderByFromDisplaytag("car")).addAttribute("user", getUserId());
			return finalizeModelAndView("carList", model);
		}

		@RequestMapping("fail")
		public void fail() { throw new BusinessException(new UserMessage("err.business")); }

		@RequestMapping("special.*")
		public void special() {}

		@RequestMapping("download/{id}")
		public void download(HttpServletResponse response) throws Exception {
			finalizeDownloadToResponse(new SerialBlob("PDF".getBytes()), "a.pdf", "application/pdf", response);
		}
	}

	@Controller
	@RequestMapping("/popup/car/*")
	public static class CarPopup extends PopupController<CarForm> {
		@RequestMapping("list")
		public String list(Model model) { return finalizeModelAndView("carPopupList", model); }

		@RequestMapping("choose")
		public ResponseEntity<String> choose(Model model, HttpServletResponse response) {
			CarForm car = new CarForm();
			car.setName("<Punto>");
			car.setPrice(new BigDecimal("1.5"));
			// Sends the chosen form back as a script; the test expects the < in the name to be
			// escaped and the price to be written as 1,5.
			return returnJsonResult(model, car, response);
		}

		@RequestMapping("fail")
		public void fail() { throw new BusinessException(new UserMessage("err.business")); }
	}

	/** I controller e gli interceptor in coda a quelli di base, nell'ordine dato. */
	public static MockMvc mvc(Object... parts) {
		List<Object> controllers = new ArrayList<Object>();
		// Base interceptors in the order they run; interceptors passed by the caller are appended
		// after them.
		List<HandlerInterceptor> interceptors = new ArrayList<HandlerInterceptor>(Arrays.asList(new SessionCleanUpInterceptor(),
				new ParametersExposingInterceptor(), new ControllerBasePathExposingInterceptor(), new PerformanceLoggerInterceptor(),
				new RequestSessionLoggerInterceptor(), new FlashMapManagerInterceptor(), new GoBackRequestInterceptor(),
				new PathStackMantainerInterceptor()));
		for (Object part : parts) {
			if (part instanceof HandlerInterceptor) {
				interceptors.add((HandlerInterceptor) part);
			} else {
				// Standalone setup does no dependency injection, so each DefaultController gets
				// its validator factory and binding error processor here.
				if (part instanceof DefaultController) {
					((DefaultController) part).setTheValidatorFactoryBean(new ValidatorFactoryBean());
					((DefaultController) part).setTheBindingErrorProcessor(new BindingErrorProcessor());
				}
				controllers.add(part);
			}
		}
		return MockMvcBuilders.standaloneSetup(controllers.toArray()).addInterceptors(interceptors.toArray(new HandlerInterceptor[0]))
				.setHandlerExceptionResolvers(new LastPathExceptionResolver()).setViewResolvers((name, locale) -> view(name)).build();
	}

	static View view(final String name) {
		// redirect: is nine characters long, hence substring(9), and the RedirectView is
		// context-relative; any other name renders as its own text.
		return name.startsWith("redirect:") ? new RedirectView(name.substring(9), true) : new AbstractView() {
			@Override
			protected void renderMergedOutputModel(Map<String, Object> model, HttpServletRequest request, HttpServletResponse response) throws Exception {
				response.setContentType("text/html");
				response.getWriter().write(name);
			}
		};
	}

	/** Chiavi dei messaggi che il FlashMap ha portato in sessione, ciascuna seguita da ','. */
	@SuppressWarnings("unchecked")
	public static String flash(MockHttpSession session) {
		Map<String, Object> map = (Map<String, Object>) session.getAttribute(FlashMap.FLASH_MAP_ATTRIBUTE);
		// A session with no flash map, or a flash map holding no messages, gives an empty string.
		return map == null ? "" : keys((Collection<UserMessage>) map.get(FlashMap.MESSAGE_KEY));
	}

	public static String keys(Collection<UserMessage> messages) {
		StringBuilder result = new StringBuilder();
		// A null collection counts as empty; two keys give, for example, a,b, with the trailing
		// comma.
		for (UserMessage message : messages == null ? Collections.<UserMessage> emptyList() : messages) {
			result.append(message.getMessageKey()).append(',');
		}
		return result.toString();
	}

	public static StringWriter log(String logger) {
		StringWriter out = new StringWriter();
		// Every call adds one more appender to that logger; the returned writer collects
		// everything it logs from then on.
		Logger.getLogger(logger).addAppender(new WriterAppender(new SimpleLayout(), out));
		return out;
	}

	public static VelocityEngine velocity() throws Exception {
		VelocityEngine engine = new VelocityEngine();
		engine.setProperty("runtime.log.logsystem.class", NullLogChute.class.getName());
		// Logging is routed to NullLogChute before init, so the engine stays silent.
		engine.init();
		return engine;
	}
}
