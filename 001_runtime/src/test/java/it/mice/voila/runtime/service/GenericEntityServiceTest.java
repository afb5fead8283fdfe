/*
 * Tests GenericEntityService against a DAO proxy. Each DAO method answers with the value stored
 * under its name in answers, and the arguments of its last call are kept in calls. The adapter
 * passed to update and insert is collect, which flattens each Difference into
 * "property:left<-right" in diffs, so tests can check which changes the service reports.
 */
package it.mice.voila.runtime.service;

import static org.junit.Assert.*;

import it.mice.voila.runtime.dao.Dao;
import it.mice.voila.runtime.entity.Person;
import it.mice.voila.runtime.exception.BusinessException;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.pojomatic.diff.Difference;
import org.pojomatic.diff.Differences;

public class GenericEntityServiceTest {
	private final Map<String, Object> answers = new HashMap<String, Object>();
	private final Map<String, Object[]> calls = new HashMap<String, Object[]>();
	private final List<String> diffs = new ArrayList<String>();
	/**
	 * The anonymous subclass only supplies newEntity, which returns a plain new Person.
	 */
	private final GenericEntityService<Person> service = new GenericEntityService<Person>() {
		public Person newEntity() {
			return new Person();
		}
	};

	/** The DAO answers each method by name from 'answers' and records the arguments of its calls. */
	@SuppressWarnings("unchecked")
	@Before
	public void setUp() {
		// answers, calls and diffs are instance fields, and JUnit makes a new instance for each
		// test, so nothing carries over. A method with a primitive return type needs its answer
		// set, because the proxy cannot return null for it.
		service.setDao((Dao<Person>) Proxy.newProxyInstance(Dao.class.getClassLoader(), new Class<?>[] {Dao.class},
				(proxy, method, args) -> {
					// Only the last call per method name is kept, since put replaces the earlier
					// arguments.
					calls.put(method.getName(), args);
					return answers.get(method.getName());
				}));
	}

	private void collect(Differences differences) {
		for (Difference d : differences.differences())
			diffs.add(d.propertyName() + ":" + d.leftValue() + "<-" + d.rightValue());
	}

	@Test
	public void updateHandsTheAdapterTheChangesSinceTheSavedDump() {
		// The state is saved with name "X", then "y" is stored as "Y". That gives one difference,
		// with the new value on the left and the old one on the right.
		Person p = new Person("A", "X");
		p.saveEntityState();
		p.setName("y");
		answers.put("update", p);
		assertSame(p, service.update(p, "user", this::collect));
		assertEquals(Arrays.asList("name:Y<-X"), diffs);
	}

	@Test
	public void unchangedEntityGivesTheAdapterNothing() {
		// With no change since the saved state, the adapter gets no differences, yet the DAO
		// update is still called with the same entity.
		Person p = new Person("A", "X");
		p.saveEntityState();
		service.update(p, "user", this::collect);
		assertTrue(diffs.isEmpty());
		assertSame(p, calls.get("update")[0]);
	}

	@Test
	public void insertRejectsDuplicateKeyElseHandsAllValues() {
		// For a new entity with key "A", when the DAO says the key exists, insert throws a
		// BusinessException carrying message.genericDupKey and never calls the DAO insert.
		// Otherwise the entity is inserted and its values are reported, here only code against
		// null.
		Person p = new Person();
		p.setCode("A");
		answers.put("existByPrimaryKey", true);
		try {
			service.insert(p, "user", this::collect);
			fail();
		} catch (BusinessException e) {
			assertEquals("message.genericDupKey", e.getUserMessages().get(0).getMessageKey());
		}
		assertFalse(calls.containsKey("insert"));
		answers.put("existByPrimaryKey", false);
		service.insert(p, "user", this::collect);
		assertSame(p, calls.get("insert")[0]);
		assertEquals(Arrays.asList("code:A<-null"), diffs);
	}

	@Test
	public void pagingCountsOnlyWhenThePageIsFullOrNotTheFirst() {
		// The page size is 2. A full first page (2 found) asks countByFilter and gets 7. A partial
		// first page reports the found count, 1, with no count query. A page after the first
		// (first = 2) counts again.
		answers.put("countByFilter", 7);
		Person a = new Person("A", null);
		assertEquals(7, page(Arrays.asList(a, a), 0));
		assertEquals(1, page(Arrays.asList(a), 0));
		assertFalse(calls.containsKey("countByFilter"));
		assertEquals(7, page(Arrays.asList(a), 2));
	}

	/**
	 * Clears calls before the search, so the check on countByFilter sees only this search. The
	 * list must be the very list the DAO returned.
	 */
	private Object page(List<Person> found, int first) {
		answers.put("findByFilter", found);
		calls.clear();
		Map<String, Object> map = service.searchWithCriteriaPagingAndSort(null, null, null, first, 2, "code");
		assertSame(found, map.get("list"));
		return map.get("size");
	}

	@Test
	public void listAllHandsTheFlagsInTheDaoOrder() {
		// listAll(true, false) reaches findAll as (false, true), so the two flags are swapped
		// between the service and the DAO.
		service.listAll(true, false);
		assertEquals(Arrays.asList(false, true), Arrays.asList(calls.get("findAll")));
	}
}
