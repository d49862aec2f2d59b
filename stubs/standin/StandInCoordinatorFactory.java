package standin;

import com.telsara.xml.server.transaction.ICoordinator;
import com.telsara.xml.server.transaction.ICoordinatorFactory;
import com.telsara.xml.server.transaction.ISynchronisation;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the transaction service, another product, that the hosting application server
 * hands to CoordinatorFactory. It keeps one coordinator per transaction; a coordinator attaches
 * to and detaches from the current thread and records the resources and synchronisations
 * registered with it.
 */
public class StandInCoordinatorFactory implements ICoordinatorFactory{

	private final Map<String,Coordinator> m_coordinators = new ConcurrentHashMap<String,Coordinator>();

	public ICoordinator getCoordinator(String appName, int timeout){
		return m_coordinators.computeIfAbsent(appName,Coordinator::new);
	}

	static class Coordinator implements ICoordinator{

		private static final ThreadLocal<Coordinator> s_current = new ThreadLocal<Coordinator>();

		private final String m_transaction;
		private final List<String> m_resources = new CopyOnWriteArrayList<String>();
		private final List<ISynchronisation> m_synchronisations = new CopyOnWriteArrayList<ISynchronisation>();

		Coordinator(String transaction){
			m_transaction = transaction;
		}

		public void registerResource(String ior){
			m_resources.add(ior);
		}

		public String getIOR(){
			return m_transaction;
		}

		public void registerSynchronisation(ISynchronisation synchronisation){
			m_synchronisations.add(synchronisation);
		}

		public void attachToCurrentThread(){
			s_current.set(this);
		}

		public void detachFromCurrentThread(){
			s_current.remove();
		}

	}

}
