// Stand-in for a VMware vCenter server: the vSphere API simulator of govmomi (Debian's
// golang-github-vmware-govmomi-dev, package simulator) on the given address, with one datacenter,
// one cluster of two ESX hosts (no VMs, so a host can be removed) and one resource pool. Prints the SDK URL on its first line and
// serves until it is killed. Build: GOPATH=/usr/share/gocode GO111MODULE=off go build -o vcsim main.go
package main

import (
	"crypto/tls"
	"flag"
	"fmt"
	"net/url"

	"github.com/vmware/govmomi/simulator"
	"github.com/vmware/govmomi/vim25"
	"github.com/vmware/govmomi/vim25/types"
)

func main() {
	listen := flag.String("l", "127.0.0.1:0", "address to listen on")
	flag.Parse()

	m := simulator.VPX()
	m.Datacenter = 1
	m.Cluster = 1
	m.ClusterHost = 2
	m.Host = 0
	m.Pool = 1
	m.Machine = 0
	defer m.Remove()
	if err := m.Create(); err != nil {
		panic(err)
	}
	// The client speaks the vSphere 6.0 API: leave out what later versions added to the objects it reads.
	si := simulator.Map.Get(vim25.ServiceInstance).(*simulator.ServiceInstance)
	si.Content.VStorageObjectManager = nil
	si.Content.HostSpecManager = nil
	si.Content.CryptoManager = nil
	si.Content.HealthUpdateManager = nil
	si.Content.FailoverClusterConfigurator = nil
	si.Content.FailoverClusterManager = nil
	for _, e := range simulator.Map.All("ClusterComputeResource") {
		c := e.(*simulator.ClusterComputeResource)
		s := c.Summary.(*types.ClusterComputeResourceSummary)
		s.UsageSummary = nil
		s.DrsScore = 0
		s.NumVmsPerDrsScoreBucket = nil
	}
	m.Service.TLS = new(tls.Config)
	m.Service.Listen = &url.URL{Host: *listen}
	s := m.Service.NewServer()
	fmt.Println(s.URL.String())
	select {}
}
