/*
 * Runs one service call outside the platform and turns its outcome into a serviceResponse string.
 * The first argument is split into service and method, the request XML is parsed, and proxy
 * objects stand in for the HTTP session, the HTTP request and the bean's SessionContext. The
 * session proxy and writeSessionFiles share one attribute map, and the SessionContext proxy flips
 * a one-element flag that decides rollback. A single JDBC connection is bound to
 * EntityFacadeFactory and SPBeanUtils for the whole call and unbound afterwards, so code reached
 * through them works on that connection.
 */
package br.com.meldaria.inventario.example;

import br.com.meldaria.inventario.listeners.ContagemEstoqueCRUDListener;
import br.com.meldaria.inventario.listeners.ImportacaoDadosColetorListener;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.PersonalFilter;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.modulemgr.ModuleMgr;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.SessionFile;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.jdom.Element;
import org.jdom.filter.ElementFilter;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * The example that plays the platform (the host) for one call: {@code Service.method request.xml
 * [file]}. It creates the service's bean as META-INF/ejb-jar.xml registers it, runs the call on one
 * connection and commits unless the bean asked for rollback or an unchecked exception escaped, then
 * prints the response. {@code ContagemEstoque.loadRecords request.xml} is the host's load of the
 * count grid through ContagemEstoqueCRUDListener. Settings (system properties): inventario.db.url,
 * inventario.db.user, inventario.db.password, inventario.usuario (user id, default 0) and
 * inventario.arquivos (where the files a call leaves in the HTTP session are written, default
 * target/).
 */
public class Host {

	/**
	 * Fewer than two arguments stop the process with exit status 2; otherwise the pretty-printed
	 * response goes to standard output.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("uso: Servico.metodo requisicao.xml [arquivo]");
			System.exit(2);
		}
		System.out.println(run(args));
	}

	/** Runs one call and returns the printed response. */
	public static String run(String... args) throws Exception {
		// Splits at the first dot, so "ContagemEstoque.loadRecords" gives service
		// "ContagemEstoque" and method "loadRecords"; an argument with no dot makes substring(0,
		// -1) throw.
		String service = args[0].substring(0, args[0].indexOf('.'));
		String method = args[0].substring(args[0].indexOf('.') + 1);
		Element request = new SAXBuilder().build(new File(args[1])).getRootElement();
		Map<String, Object> sessionAttributes = new HashMap<String, Object>();
		// The session proxy reads and writes sessionAttributes directly, so anything a call stores
		// there is seen by writeSessionFiles; registering its id lets ModuleMgr find the
		// MGESession for it.
		HttpSession httpSession = proxy(HttpSession.class, sessionAttributes, null);
		ModuleMgr.getSingleton().addMgeSession(httpSession.getId(), new MGESession(httpSession));
		if (args.length > 2) {
			// The optional file is stored under the first "chave" attribute found among the
			// request's descendant elements, or under the literal key "chave" when none has one.
			sessionAttributes.put(attribute(request, "chave"), fileItem(new File(args[2])));
		}
		// An array rather than a local boolean, so the SessionContext proxy's lambda can set it.
		boolean[] rollbackOnly = { false };
		// The request proxy answers getSession with httpSession; a non-numeric inventario.usuario
		// makes the BigDecimal constructor throw before any connection opens.
		ServiceContext ctx = new ServiceContext(proxy(HttpServletRequest.class, null, httpSession), request,
				new AuthenticationInfo(new BigDecimal(System.getProperty("inventario.usuario", "0"))));
		Throwable failure = null;
		try (Connection connection = DriverManager.getConnection(
				System.getProperty("inventario.db.url", "jdbc:mariadb://127.0.0.1:3306/inventario?sessionVariables=sql_mode=ORACLE"),
				System.getProperty("inventario.db.user", "inventario"), System.getProperty("inventario.db.password", "inventario"))) {
			// With autocommit off, everything the call writes stays one transaction until the
			// commit-or-rollback decision below.
			connection.setAutoCommit(false);
			// Binding must come before JapeSession.open and the bean call; the outer finally
			// undoes both even when the connection fails.
			EntityFacadeFactory.bind(connection);
			SPBeanUtils.setupContext(ctx);
			JapeSession.SessionHandle hnd = JapeSession.open();
			try {
				// ContagemEstoque never reaches a bean: the method name is ignored and the
				// listener's load is run instead.
				if ("ContagemEstoque".equals(service)) {
					loadRecords(new ContagemEstoqueCRUDListener(), service, ctx);
				} else {
					// The class comes from ejb-jar.xml on every call and needs a public
					// no-argument constructor.
					Object bean = Class.forName(ejbClass(service)).getDeclaredConstructor().newInstance();
					((SessionBean) bean).setSessionContext(proxy(SessionContext.class, null, rollbackOnly));
					// Only this service gets the listener's beforeExecute, and it runs before the
					// bean method on the same context.
					if ("ImportacaoDadosColetorSP".equals(service)) {
						new ImportacaoDadosColetorListener().beforeExecute(ctx);
					}
					// The method must be public and take exactly one ServiceContext; exceptions it
					// throws arrive wrapped in InvocationTargetException.
					bean.getClass().getMethod(method, ServiceContext.class).invoke(bean, ctx);
				}
			} catch (InvocationTargetException e) {
				// Unwrapping keeps the bean's own exception, so response can see a
				// ServiceCanceledException and report the bean's message.
				failure = e.getCause();
			} catch (Exception e) {
				// Lookup and reflection failures also land here; an unregistered service gives
				// IllegalArgumentException, which is unchecked and so rolls back.
				failure = e;
			} finally {
				// The Jape session is closed before the transaction is settled, whatever the
				// outcome.
				JapeSession.close(hnd);
			}
			// A checked exception still commits what the call wrote; only setRollbackOnly, a
			// RuntimeException or an Error discard it.
			if (rollbackOnly[0] || failure instanceof RuntimeException || failure instanceof Error) {
				connection.rollback();
			} else {
				connection.commit();
			}
		} finally {
			EntityFacadeFactory.bind(null);
			SPBeanUtils.setupContext(null);
		}
		// Files are written after the transaction is settled, also when the call failed.
		writeSessionFiles(sessionAttributes);
		return response(ctx, failure);
	}

	/** The host's CRUD load: the request's filter as the finder, its session properties set. */
	private static void loadRecords(CRUDServiceListenerAdapter listener, String entity, ServiceContext ctx) throws Exception {
		// Session properties are set before the finder runs so the listener's load sees them.
		for (Object child : ctx.getRequestBody().getChildren("sessionProperty")) {
			Element property = (Element) child;
			JapeSession.putProperty(property.getAttributeValue("name"), property.getAttributeValue("value"));
		}
		PersonalFilter filter = PersonalFilter.buildFromXml(ctx.getRequestBody().getChild("criteria"));
		// Without a filter the finder carries only the entity name, so every record is loaded.
		FinderWrapper finder = filter == null ? new FinderWrapper(entity, null) : new FinderWrapper(entity, filter.expression, filter.params);
		for (Object record : listener.loadCustomData(finder)) {
			Element element = new Element(entity);
			// Each record becomes one element named after the entity, with every property added
			// through XMLUtils.addAttributeElement.
			for (Map.Entry<String, Object> property : ((DynamicVO) record).getProperties().entrySet()) {
				XMLUtils.addAttributeElement(element, property.getKey(), property.getValue());
			}
			ctx.getBodyElement().addContent(element);
		}
	}

	private static String ejbClass(String service) throws Exception {
		// The descriptor is read from the classpath on each lookup; children are matched in the
		// root's namespace so a namespaced ejb-jar.xml still matches.
		Element ejbJar = new SAXBuilder().build(Host.class.getResourceAsStream("/META-INF/ejb-jar.xml")).getRootElement();
		Element beans = ejbJar.getChild("enterprise-beans", ejbJar.getNamespace());
		for (Object child : beans.getChildren("session", ejbJar.getNamespace())) {
			Element session = (Element) child;
			if (service.equals(session.getChildTextTrim("ejb-name", ejbJar.getNamespace()))) {
				return session.getChildTextTrim("ejb-class", ejbJar.getNamespace());
			}
		}
		throw new IllegalArgumentException("Serviço não registrado: " + service);
	}

	private static String attribute(Element request, String name) {
		// Walks descendants in document order and returns the first value found, falling back to
		// the attribute name itself.
		for (Iterator<?> it = request.getDescendants(new ElementFilter()); it.hasNext();) {
			String value = ((Element) it.next()).getAttributeValue(name);
			if (value != null) {
				return value;
			}
		}
		return name;
	}

	private static DiskFileItem fileItem(File file) throws Exception {
		// Field name "arquivo", text/plain, a 1 MiB threshold (1 << 20) and no repository, so
		// files up to that size stay in memory.
		DiskFileItem item = new DiskFileItem("arquivo", "text/plain", false, file.getName(), 1 << 20, null);
		try (OutputStream out = item.getOutputStream()) {
			out.write(Files.readAllBytes(file.toPath()));
		}
		return item;
	}

	/** Every file the call left in the HTTP session, one file a session key, as the platform serves them. */
	private static void writeSessionFiles(Map<String, Object> sessionAttributes) throws Exception {
		File folder = new File(System.getProperty("inventario.arquivos", "target"));
		for (Map.Entry<String, Object> attribute : sessionAttributes.entrySet()) {
			if (attribute.getValue() instanceof SessionFile) {
				// The folder is created only once a SessionFile is found; each file is named after
				// its session key.
				folder.mkdirs();
				Files.write(new File(folder, attribute.getKey()).toPath(), ((SessionFile) attribute.getValue()).getData());
			}
		}
	}

	private static String response(ServiceContext ctx, Throwable failure) {
		Element response = new Element("serviceResponse");
		// Canceled means the failure, or its direct cause, is a ServiceCanceledException; the
		// status is then "cancelado" rather than "erro".
		boolean canceled = failure != null && (failure instanceof ServiceCanceledException || failure.getCause() instanceof ServiceCanceledException);
		response.setAttribute("status", failure == null ? "ok" : canceled ? "cancelado" : "erro");
		// Body and client events are detached so they can be re-parented under the new root.
		response.addContent(ctx.getBodyElement().detach());
		for (Element event : ctx.getClientEvents()) {
			response.addContent(event.detach());
		}
		if (failure != null && !canceled) {
			// Canceled calls get no statusMessage; a null message falls back to the throwable's
			// toString.
			XMLUtils.addContentElement(response, "statusMessage", failure.getMessage() != null ? failure.getMessage() : failure.toString());
		}
		return new XMLOutputter(Format.getPrettyFormat().setLineSeparator("\n")).outputString(response);
	}

	/** A map-backed HttpSession, an HttpServletRequest giving that session, or a SessionContext recording setRollbackOnly. */
	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, Map<String, Object> attributes, Object target) {
		// Each proxy gets its own id; only the session's id is registered with ModuleMgr.
		String id = UIDGenerator.getNextID();
		return (T) Proxy.newProxyInstance(Host.class.getClassLoader(), new Class<?>[] { type }, (self, m, a) -> {
			// Dispatch is by method name alone, whatever the interface: getSession returns the
			// session given as target, and setRollbackOnly expects target to be the flag array.
			switch (m.getName()) {
			case "getId":
				return id;
			case "getAttribute":
				return attributes.get(a[0]);
			case "setAttribute":
				return attributes.put((String) a[0], a[1]);
			case "getAttributeNames":
				return Collections.enumeration(attributes.keySet());
			case "getSession":
				return target;
			case "setRollbackOnly":
				((boolean[]) target)[0] = true;
				return null;
			// Any other method, including equals, hashCode and toString, which Proxy also routes
			// here, throws UnsupportedOperationException.
			default:
				throw new UnsupportedOperationException(m.getName());
			}
		});
	}
}
