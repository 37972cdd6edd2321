// Stand-in for a VMware vCenter server: the vSphere API simulator of govmomi (Debian's
// golang-github-vmware-govmomi-dev, package simulator) on the given address, with one datacenter,
// one cluster of two ESX hosts and one resource pool. Prints the SDK URL on its first line and
// serves until it is killed. Build: GOPATH=/usr/share/gocode GO111MODULE=off go build -o vcsim main.go
package main

import (
	"crypto/tls"
	"flag"
	"fmt"
	"net/url"

	"github.com/vmware/govmomi/simulator"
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
	m.Machine = 1
	defer m.Remove()
	if err := m.Create(); err != nil {
		panic(err)
	}
	m.Service.TLS = new(tls.Config)
	m.Service.Listen = &url.URL{Host: *listen}
	s := m.Service.NewServer()
	fmt.Println(s.URL.String())
	select {}
}
