/*
 * AJAX events that exercise the JSON response types. store saves the uploaded file through
 * JSONFileUploadResponse and answers with its id and UUID. person builds a JSONResponseBean over a
 * Person and applies only the request body fields the response lets through. echo returns as a map
 * whatever bean attributes the body yields.
 */
package pt.bratevex.dif.test.stages;

import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.annotations.entities.StageDefinition;
import pt.bratevex.dif.dem.annotations.presentation.OnAJAX;
import pt.bratevex.dif.presentation.ajax.JSONFileUploadResponse;
import pt.bratevex.dif.presentation.ajax.JSONResponseBean;
import pt.bratevex.dif.presentation.ajax.JSONResponseDescriptor;
import pt.bratevex.dif.presentation.ajax.JSONResponseMap;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryEntry;
import pt.bratevex.utils.common.IBeanAttributes;

/**
 * AJAX file uploads and JSON bean and map answers.
 */
@StageDefinition(name = "Uploads", service = "testservice")
public class TestUploads {

	/**
	 * Exposes name and role both through getters and through getAttribute, with defaults Ana and
	 * user; any other attribute name gives null.
	 */
	public static class Person implements IBeanAttributes {

		private String name = "Ana";
		private String role = "user";

		public Object getAttribute(String attributeName) {
			return "name".equals(attributeName) ? name : "role".equals(attributeName) ? role : null;
		}

		public String getAttributeAsString(String attributeName) {
			return (String) getAttribute(attributeName);
		}

		public String getName() {
			return name;
		}

		public String getRole() {
			return role;
		}
	}

	@OnAJAX("store")
	public JSONFileUploadResponse store(IDIFContext context) throws Exception {
		JSONFileUploadResponse response = new JSONFileUploadResponse(context);
		// The file is added to the repository first so that its id can go into the descriptor.
		DocumentRepositoryEntry document = response.addToDocumentRepository();
		response.setResponseDescriptor(new JSONResponseDescriptor(true).add("id", document.getId()).add("uuid", response.getFileUUID()));
		return response;
	}

	/**
	 * The person, changed by the request body's fields that the response allows ("name" and
	 * "role", less the blocked "role").
	 */
	@OnAJAX("person")
	public JSONResponseBean<Person> person(IDIFContext context) {
		Person person = new Person();
		JSONResponseBean<Person> response = new JSONResponseBean<Person>(person);
		response.allowChangesToFields("name,role");
		// Blocking role after allowing "name,role" leaves only name changeable:
		// {"name":"Rui","role":"admin"} ends as name Rui, role user.
		response.blockChangesToFields("role");
		// Adds a label attribute for Person that carries the name value.
		response.addClassAttributeAliases(Person.class, "label", "name");
		// Only fields that passed the allow and block lists reach this map; the loop writes
		// Person's private fields directly, which the enclosing class may do.
		for (Map.Entry<String, String> attribute : response.getBeanAttributesFromJSONRequestBody(context).entrySet()) {
			if ("name".equals(attribute.getKey())) {
				person.name = attribute.getValue();
			} else if ("role".equals(attribute.getKey())) {
				person.role = attribute.getValue();
			}
		}
		return response;
	}

	@OnAJAX("echo")
	public JSONResponseMap echo(IDIFContext context) {
		JSONResponseMap response = new JSONResponseMap();
		// Copies every attribute read from the body into the response, with no field filtering.
		response.putAll(response.getBeanAttributesFromJSONRequestBody(context));
		return response;
	}
}
