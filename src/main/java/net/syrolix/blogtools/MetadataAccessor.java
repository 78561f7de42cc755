/*
 * Copies content metadata sets and their field values from one content to another, using a
 * metadata manager service looked up at call time through an OSGi ServiceTracker. setBundleContext
 * must run first to create and open the tracker, and destroy closes it. When no bundle provides
 * the service, the copy is skipped with a log message instead of failing the caller.
 */
package net.syrolix.blogtools;

import com.atlassian.confluence.core.ContentEntityObject;
import com.communardo.confluence.metadata.DataObject;
import com.communardo.confluence.metadata.MetadataField;
import com.communardo.confluence.metadata.MetadataSet;
import com.communardo.confluence.metadata.service.MetadataManager;

import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.osgi.context.BundleContextAware;
import org.springframework.stereotype.Component;

@Component
public class MetadataAccessor implements BundleContextAware, DisposableBean {
	private ServiceTracker serviceTracker = null;
	private final String serviceName = "com.communardo.confluence.metadata.service.MetadataManager";
	private final Logger logger = LoggerFactory.getLogger(MetadataAccessor.class);
	
    @Autowired
	public MetadataAccessor() {
	}

	public void copyMetadata(ContentEntityObject source, ContentEntityObject destination) {
        try {
            // getService returns null while the service is not registered, so the copy quietly
            // does nothing until a providing bundle is active.
            MetadataManager metadataManager = (MetadataManager)serviceTracker.getService();
            if(metadataManager != null) {
                try {
                    logger.info("Manager loaded OK");
                    List<MetadataSet> sets = metadataManager.loadContentMetadataSets(source);
                    for (MetadataSet metadataset : sets) {
                    	// Each set is saved on the destination before its values, and then one
                    	// value per field is read from the source and written to the destination.
                    	metadataManager.saveContentMetadataSet(destination, metadataset);
                    	List<MetadataField> metadataFields = metadataset.getMetadataFields();
                    	for (MetadataField metadataField: metadataFields) {
                    		DataObject dataObject = metadataManager.loadContentMetadataValue(source, metadataField);
                    		metadataManager.saveContentMetadataValue(destination, metadataField, dataObject);
                    	}
                    }
                } catch(Exception e) {
                    // An error midway logs only the message and stops the copy, leaving whatever
                    // was already saved on the destination.
                    logger.error(e.getMessage());
                }
            } else {
                logger.info("Could not get a valid MetadataManager.");
            }
        } catch(Exception e) {
            // ignored
        }
	}

	/** 
	 * Called by Spring to supply the bundle context; starts tracking the metadata service.
	 */
	@Override
	public void setBundleContext(BundleContext bundleContext) {
		// Opening with no customizer makes the tracker follow services registered under this class
		// name, so getService returns one of them whenever any is present.
		serviceTracker = new ServiceTracker(bundleContext, serviceName, null);
		serviceTracker.open();		
	}
	
    @Override
    public void destroy() throws  Exception {
    	// Closing stops tracking, and the service is no longer returned after the bean is
    	// destroyed.
    	serviceTracker.close();
    }
}
