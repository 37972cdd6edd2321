/*
 * Logs in to a vCenter over the vSphere API and keeps one session per user, host and port in a
 * static cache shared across polls and collectors. fetchInventory lists datacenters, clusters,
 * resource pools and hosts, each with a link to its parent. getDataFromVCenter gathers cluster
 * summary values and performance samples, plus allocation, usage and VM references for each pool.
 * Both methods start from getServiceInstance and use a map of entities keyed by managed object id,
 * which parentEntity, parentOf, isRootPool and depth walk upwards through each entity's parent
 * property. Every element is identified through uuidOf, so an element's PARENT value equals its
 * parent's UUID.
 */
package com.calvodex.appmanager.vservers.vmware;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.adventnet.appmanager.logging.AMLog;
import com.vmware.vim25.ComputeResourceSummary;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.PerfEntityMetric;
import com.vmware.vim25.PerfEntityMetricBase;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PerfMetricIntSeries;
import com.vmware.vim25.PerfMetricSeries;
import com.vmware.vim25.PerfQuerySpec;
import com.vmware.vim25.ResourceAllocationInfo;
import com.vmware.vim25.ResourcePoolResourceUsage;
import com.vmware.vim25.ResourcePoolSummary;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.PerformanceManager;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

/**
 * The vCenter's inventory and its cluster and resource-pool metrics, read over the vSphere API (https://host:port/sdk).
 * Groups (datacenter, cluster, resource pool) are named by the vCenter's instance uuid and their managed object id, so
 * the name stays when the object is renamed or moved; hosts by their name, with their hardware uuid.
 */
public class VCenterDataCollector
{
    /** Performance counters of a cluster, as group.name.rollup. */
    static final String[] CLUSTER_COUNTERS = { "clusterServices.failover.latest", "cpu.usage.average", "cpu.usagemhz.average", "mem.usage.average", "mem.active.average", "mem.consumed.average", "mem.swapused.average" };//No I18N

    /** One session per vCenter and user, kept between polls (the VMs handed out read their config through it). */
    private static final Map<String, ServiceInstance> sessions = new ConcurrentHashMap<String, ServiceInstance>();

    /**
     * Connection settings fixed at construction. User, host and port also form the session cache
     * key.
     */
    private final String host;
    private final String port;
    private final String user;
    private final String password;
    private final String sslVersion;

    public VCenterDataCollector(String host, String port, String user, String password, String sslVersion)
    {
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
        this.sslVersion = sslVersion;
    }

    private ServiceInstance getServiceInstance() throws Exception
    {
        // The key has the form user@host:port, so two users on the same vCenter get separate
        // sessions.
        String key = user + "@" + host + ":" + port;
        ServiceInstance si = sessions.get(key);
        if (si != null)
        {
            try
            {
                // currentTime is a round trip to the server, so it throws when the cached session
                // can no longer be used. The exception is only logged, and control falls through
                // to a fresh login.
                si.currentTime();
                return si;
            }
            catch (Exception e)
            {
                AMLog.debug("VCenterDataCollector: session to " + key + " lost, logging in again: " + e);//No I18N
            }
        }
        si = new ServiceInstance(new URL("https://" + host + ":" + port + "/sdk"), user, password, true);//No I18N
        // The new session replaces any stale one under the same key, so later calls for this
        // vCenter and user reuse it.
        sessions.put(key, si);
        AMLog.debug("VCenterDataCollector: logged in to " + key + " (" + sslVersion + ")");//No I18N
        return si;
    }

    /**
     * A host whose summary has hardware info gets its hardware uuid. Everything else, including a
     * host without hardware info, gets the vCenter instance uuid, a dash and the managed object
     * id. For example, instance uuid U and pool resgroup-12 give U-resgroup-12.
     */
    private static String uuidOf(ServiceInstance si, ManagedEntity me)
    {
        if (me instanceof HostSystem && ((HostSystem) me).getSummary().getHardware() != null)
        {
            return ((HostSystem) me).getSummary().getHardware().getUuid();
        }
        return si.getAboutInfo().getInstanceUuid() + "-" + me.getMOR().getVal();
    }

    /**
     * The inventory's entities (folders, datacenters, compute resources, resource pools, hosts) by managed object id.
     * Parents are looked up here by their id, not through the type the reference carries.
     */
    private static Map<String, ManagedEntity> getEntities(ServiceInstance si) throws Exception
    {
        Map<String, ManagedEntity> entities = new HashMap<String, ManagedEntity>();
        // Folder is searched only so that parent chains can pass through folders. A type left out
        // of this list would make parentEntity return null there and cut every walk that reaches
        // it.
        for (String type : new String[] { "Folder", "Datacenter", "ComputeResource", "ResourcePool", "HostSystem" })//No I18N
        {
            ManagedEntity[] found = new InventoryNavigator(si.getRootFolder()).searchManagedEntities(type);
            // A null search result is treated as nothing found.
            for (ManagedEntity me : found == null ? new ManagedEntity[0] : found)
            {
                // Keyed by the bare reference value, such as host-10, which is what getVal on a
                // parent reference returns.
                entities.put(me.getMOR().getVal(), me);
            }
        }
        return entities;
    }

    private static ManagedEntity parentEntity(ManagedEntity me, Map<String, ManagedEntity> entities)
    {
        // The parent is read as a raw reference and resolved through the map. A parent whose id is
        // not in the map gives null, which ends any upward walk that reaches it.
        ManagedObjectReference parent = (ManagedObjectReference) me.getPropertyByPath("parent");//No I18N
        return parent == null ? null : entities.get(parent.getVal());
    }

    /** The nearest parent that is a datacenter, cluster or resource pool; a cluster's own root pool stands for its cluster. */
    private static ManagedEntity parentOf(ManagedEntity me, Map<String, ManagedEntity> entities)
    {
        ManagedEntity parent = parentEntity(me, entities);
        // A standalone host sits under a plain ComputeResource, which is skipped so the host
        // attaches to the next group further up.
        if (me instanceof HostSystem && parent instanceof ComputeResource && !(parent instanceof ClusterComputeResource))
        {
            parent = parentEntity(parent, entities);
        }
        // Climbs past folders and other entities until a group type is found. Null means the chain
        // left the map, and the caller then treats the element as hanging directly off the
        // vCenter.
        while (parent != null)
        {
            ManagedEntity grandParent = parentEntity(parent, entities);
            // Checked before the general case because a root pool is itself a ResourcePool and
            // would otherwise be returned. For example, pool P1 under cluster C's root pool gets C
            // as its parent, not the root pool.
            if (parent instanceof ResourcePool && grandParent instanceof ComputeResource)
            {
                return grandParent;
            }
            if (parent instanceof Datacenter || parent instanceof ClusterComputeResource || parent instanceof ResourcePool)
            {
                return parent;
            }
            parent = grandParent;
        }
        return null;
    }

    /** A cluster's (or host's) own root resource pool, which the inventory leaves out. */
    private static boolean isRootPool(ManagedEntity me, Map<String, ManagedEntity> entities)
    {
        // Works for any ComputeResource parent, clustered or standalone.
        return me instanceof ResourcePool && parentEntity(me, entities) instanceof ComputeResource;
    }

    /**
     * "InventoryData": type to its elements (NAME, TYPE, PARENT, PARENTTYPE, UUID), datacenters first, then clusters,
     * resource pools (parents before children) and hosts; "totalComponentCount": the number of elements.
     */
    public HashMap<String, Object> fetchInventory() throws Exception
    {
        ServiceInstance si = getServiceInstance();
        // Built once and used only for parent lookups; the elements of each type come from their
        // own search below.
        Map<String, ManagedEntity> all = getEntities(si);
        LinkedHashMap<String, ArrayList<HashMap<String, String>>> inventory = new LinkedHashMap<String, ArrayList<HashMap<String, String>>>();
        int count = 0;
        for (String type : new String[] { "Datacenter", "ClusterComputeResource", "ResourcePool", "HostSystem" })//No I18N
        {
            ArrayList<HashMap<String, String>> elements = new ArrayList<HashMap<String, String>>();
            ManagedEntity[] entities = new InventoryNavigator(si.getRootFolder()).searchManagedEntities(type);
            List<ManagedEntity> ordered = new ArrayList<ManagedEntity>();
            for (ManagedEntity me : entities == null ? new ManagedEntity[0] : entities)
            {
                // Root pools are dropped, and parentOf reattaches their child pools and hosts to
                // the owning compute resource.
                if (!isRootPool(me, all))
                {
                    ordered.add(me);
                }
            }
            if ("ResourcePool".equals(type))//No I18N
            {
                // Sorting by the number of ancestors puts a parent pool ahead of its child pools.
                // For example, a pool with 5 ancestors comes before the pool with 6 beneath it.
                // List.sort is stable, so pools at equal depth keep their search order.
                ordered.sort((a, b) -> depth(a, all) - depth(b, all));
            }
            for (ManagedEntity me : ordered)
            {
                ManagedEntity parent = parentOf(me, all);
                HashMap<String, String> element = new HashMap<String, String>();
                element.put("NAME", me.getName());//No I18N
                element.put("TYPE", type);//No I18N
                // Top-level elements get the configured vCenter host string as PARENT and vCenter
                // as PARENTTYPE.
                element.put("PARENT", parent == null ? host : uuidOf(si, parent));//No I18N
                // The parent's reference type, such as Datacenter or ClusterComputeResource; for a
                // host or a pool under a root pool it is the owning compute resource's type.
                element.put("PARENTTYPE", parent == null ? "vCenter" : parent.getMOR().getType());//No I18N
                element.put("UUID", uuidOf(si, me));//No I18N
                elements.add(element);
            }
            inventory.put(type, elements);
            // Counts elements across all four types, after root pools have been dropped.
            count += elements.size();
        }
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("InventoryData", inventory);//No I18N
        result.put("totalComponentCount", count);//No I18N
        return result;
    }

    private static int depth(ManagedEntity me, Map<String, ManagedEntity> entities)
    {
        int depth = 0;
        for (ManagedEntity p = parentEntity(me, entities); p != null; p = parentEntity(p, entities))
        {
            depth++;
        }
        return depth;
    }

    /**
     * "cluster": per cluster its name (uuid), summary values as text, network and datastore counts and the samples of
     * CLUSTER_COUNTERS (latest first); "resourcepool": per pool its name (uuid), allocation and usage as text and its
     * VMs ("resourcepool.vm").
     */
    public Hashtable<String, ArrayList<Hashtable<String, Object>>> getDataFromVCenter() throws Exception
    {
        ServiceInstance si = getServiceInstance();
        Hashtable<String, ArrayList<Hashtable<String, Object>>> data = new Hashtable<String, ArrayList<Hashtable<String, Object>>>();
        PerformanceManager pm = si.getPerformanceManager();
        // Maps each counter's group.name.rollup string, such as cpu.usage.average, to the numeric
        // key this vCenter assigned, because performance queries take the key.
        Map<String, Integer> counters = new HashMap<String, Integer>();
        for (PerfCounterInfo pci : pm.getPerfCounter())
        {
            counters.put(pci.getGroupInfo().getKey() + "." + pci.getNameInfo().getKey() + "." + pci.getRollupType(), pci.getKey());
        }
        ArrayList<Hashtable<String, Object>> clusters = new ArrayList<Hashtable<String, Object>>();
        ManagedEntity[] entities = new InventoryNavigator(si.getRootFolder()).searchManagedEntities("ClusterComputeResource");//No I18N
        for (ManagedEntity me : entities == null ? new ManagedEntity[0] : entities)
        {
            ClusterComputeResource cluster = (ClusterComputeResource) me;
            Hashtable<String, Object> values = new Hashtable<String, Object>();
            values.put("name", uuidOf(si, cluster));//No I18N
            ComputeResourceSummary summary = cluster.getSummary();
            // Without a summary, the seven summary keys are simply missing from this cluster's
            // table.
            if (summary != null)
            {
                values.put("clustercomputeresource.summary.numHosts", String.valueOf(summary.getNumHosts()));//No I18N
                values.put("clustercomputeresource.summary.totalCpu", String.valueOf(summary.getTotalCpu()));//No I18N
                values.put("clustercomputeresource.summary.totalMemory", String.valueOf(summary.getTotalMemory()));//No I18N
                values.put("clustercomputeresource.summary.effectiveCpu", String.valueOf(summary.getEffectiveCpu()));//No I18N
                values.put("clustercomputeresource.summary.effectiveMemory", String.valueOf(summary.getEffectiveMemory()));//No I18N
                values.put("clustercomputeresource.summary.numCpuCores", String.valueOf(summary.getNumCpuCores()));//No I18N
                values.put("clustercomputeresource.summary.numCpuThreads", String.valueOf(summary.getNumCpuThreads()));//No I18N
            }
            // network and datastore are read as raw reference arrays and only counted; an unset
            // property counts as 0.
            values.put("clustercomputeresource.network", count(cluster.getPropertyByPath("network")));//No I18N
            values.put("clustercomputeresource.datastore", count(cluster.getPropertyByPath("datastore")));//No I18N
            // Adds one list of samples per counter name that returned integer data; counters with
            // no data add no key.
            values.putAll(queryCounters(pm, counters, cluster));
            clusters.add(values);
        }
        data.put("cluster", clusters);//No I18N
        ArrayList<Hashtable<String, Object>> pools = new ArrayList<Hashtable<String, Object>>();
        // Pools come from the full entity map, not a search, so that isRootPool can check each
        // pool's parent in the same map. The iteration order is the HashMap's, not parents first
        // as in fetchInventory.
        Map<String, ManagedEntity> all = getEntities(si);
        for (ManagedEntity me : all.values())
        {
            if (!(me instanceof ResourcePool) || isRootPool(me, all))
            {
                continue;
            }
            ResourcePool pool = (ResourcePool) me;
            Hashtable<String, Object> values = new Hashtable<String, Object>();
            values.put("name", uuidOf(si, pool));//No I18N
            ResourcePoolSummary summary = pool.getSummary();
            // Missing config or runtime sections only leave their keys out.
            if (summary != null && summary.getConfig() != null)
            {
                putAllocation(values, "resourcepool.summary.config.cpuAllocation", summary.getConfig().getCpuAllocation());//No I18N
                putAllocation(values, "resourcepool.summary.config.memoryAllocation", summary.getConfig().getMemoryAllocation());//No I18N
            }
            if (summary != null && summary.getRuntime() != null)
            {
                putUsage(values, "resourcepool.summary.runtime.cpu", summary.getRuntime().getCpu());//No I18N
                putUsage(values, "resourcepool.summary.runtime.memory", summary.getRuntime().getMemory());//No I18N
            }
            // VM references are rebuilt below as VirtualMachine objects bound to this session's
            // connection, so reads through them need the cached session to stay open.
            ManagedObjectReference[] vmRefs = (ManagedObjectReference[]) pool.getPropertyByPath("vm");//No I18N
            // A pool without VMs gets no resourcepool.vm key at all.
            if (vmRefs != null && vmRefs.length > 0)
            {
                VirtualMachine[] vms = new VirtualMachine[vmRefs.length];
                for (int i = 0; i < vmRefs.length; i++)
                {
                    // Each new reference keeps only the id of the original, with its type set to
                    // VirtualMachine.
                    ManagedObjectReference ref = new ManagedObjectReference();
                    ref.setType("VirtualMachine");//No I18N
                    ref.setVal(vmRefs[i].getVal());
                    vms[i] = new VirtualMachine(si.getServerConnection(), ref);
                }
                values.put("resourcepool.vm", vms);//No I18N
            }
            pools.add(values);
        }
        data.put("resourcepool", pools);//No I18N
        return data;
    }

    private static int count(Object refs)
    {
        // Length of an array property; null or any non-array value gives 0.
        return refs instanceof Object[] ? ((Object[]) refs).length : 0;
    }

    private static void putAllocation(Hashtable<String, Object> values, String prefix, ResourceAllocationInfo info)
    {
        // Limit and reservation are each stored as text, and only when set. For example, a limit
        // of -1, which vSphere uses for unlimited, is stored as "-1".
        if (info != null && info.getLimit() != null)
        {
            values.put(prefix + ".limit", String.valueOf(info.getLimit()));//No I18N
        }
        if (info != null && info.getReservation() != null)
        {
            values.put(prefix + ".reservation", String.valueOf(info.getReservation()));//No I18N
        }
    }

    private static void putUsage(Hashtable<String, Object> values, String prefix, ResourcePoolResourceUsage usage)
    {
        // Both usage figures are added together, as text, only when the usage object exists.
        if (usage != null)
        {
            values.put(prefix + ".overallUsage", String.valueOf(usage.getOverallUsage()));//No I18N
            values.put(prefix + ".maxUsage", String.valueOf(usage.getMaxUsage()));//No I18N
        }
    }

    /** The latest samples (5-minute interval) of the CLUSTER_COUNTERS the vCenter has, as lists of numbers. */
    private static Map<String, Object> queryCounters(PerformanceManager pm, Map<String, Integer> counters, ManagedEntity entity)
    {
        Map<String, Object> values = new HashMap<String, Object>();
        List<PerfMetricId> ids = new ArrayList<PerfMetricId>();
        Map<Integer, String> names = new HashMap<Integer, String>();
        for (String name : CLUSTER_COUNTERS)
        {
            // Only counters this vCenter defines are requested; names maps each key back to its
            // name, so results can be labelled.
            if (counters.containsKey(name))
            {
                PerfMetricId id = new PerfMetricId();
                id.setCounterId(counters.get(name));
                // An empty instance asks for the aggregate over all instances rather than, for
                // example, one per CPU.
                id.setInstance("");
                ids.add(id);
                names.put(counters.get(name), name);
            }
        }
        // When no listed counter exists on this vCenter, no query is sent and the result is empty.
        if (ids.isEmpty())
        {
            return values;
        }
        try
        {
            PerfQuerySpec spec = new PerfQuerySpec();
            spec.setEntity(entity.getMOR());
            spec.setMetricId(ids.toArray(new PerfMetricId[0]));
            spec.setIntervalId(300);
            // Asks for the single newest sample, so each list usually holds one value.
            spec.setMaxSample(1);
            PerfEntityMetricBase[] results = pm.queryPerf(new PerfQuerySpec[] { spec });
            for (PerfEntityMetricBase result : results == null ? new PerfEntityMetricBase[0] : results)
            {
                // Only PerfEntityMetric results carry parsed series; any other result kind is
                // skipped.
                PerfMetricSeries[] series = result instanceof PerfEntityMetric ? ((PerfEntityMetric) result).getValue() : null;
                for (PerfMetricSeries s : series == null ? new PerfMetricSeries[0] : series)
                {
                    if (s instanceof PerfMetricIntSeries && ((PerfMetricIntSeries) s).getValue() != null && ((PerfMetricIntSeries) s).getValue().length > 0)
                    {
                        List<Long> samples = new ArrayList<Long>();
                        for (long v : ((PerfMetricIntSeries) s).getValue())
                        {
                            // Inserting at index 0 reverses the server's oldest-first order, so
                            // the newest sample comes first.
                            samples.add(0, v);
                        }
                        values.put(names.get(s.getId().getCounterId()), samples);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // A failed query is only logged. The map is returned with whatever was filled in
            // before the failure, so cluster polling goes on without these samples.
            AMLog.debug("VCenterDataCollector: no performance data for " + entity.getName() + ": " + e);//No I18N
        }
        return values;
    }
}
