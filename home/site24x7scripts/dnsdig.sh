#!/bin/bash
# Domain analysis for DNSUtil, run through CmdExecutor. DNSUtil splits the output at the
# XXXXXXXXXXXXXXXXXX lines into eleven sections, in this order:
#  0 each parent zone server's referral for the domain   6 the domain's CNAME chain, "name type data"
#  1 the domain's records, then a line ";; END"          7 the parent zone server asked for the glue
#  2 each name server's answer for the domain            8 that server's glue, "name address"
#  3 the reverse lookup of each address of the domain    9 each glued server's own glue
#  4 "name address" of the servers named                10 each name server's records
#  5 the parent zone servers
# Blocks inside a section end with a ===== line. Tabs become single spaces, as DNSUtil splits
# the records at spaces.
# Arguments: type domain monitor-location protocol(T|U) domain_sep_topdomain. [use_ipv6]
type=$1 domain=$2 protocol=$4 top=${5#*_sep_}
[ "$5" = - ] && top=$domain
parent=${top#*.}
[ -n "$parent" ] || parent=.
options=-4 address=A
[ "$6" = use_ipv6 ] && options=-6 address=AAAA
[ "$protocol" = T ] && options="$options +tcp"

q() { dig $options "$@" | tr -s '\t' ' '; }
mark() { echo XXXXXXXXXXXXXXXXXX; }
end() { echo ======================; }

servers=$(q +short "$parent" NS)
nameservers=$(q +short "$top" NS)
first=$(echo "$servers" | head -1)
glue=$(q @"$first" "$top" NS +norecurse +noall +additional | awk -v t=$address '$4 == t { print $1, $5 }')

for server in $servers; do q @"$server" "$top" "$type" +norecurse +noadditional; end; done; mark
q +noall +answer "$domain" $address "$domain" NS "$domain" MX "$domain" SOA; echo ";; END"; mark
for server in $nameservers; do q @"$server" "$domain" $address +noauthority +noadditional; end; done; mark
for ip in $(q +short "$domain" $address | grep -v '\.$'); do q +noauthority +noadditional -x "$ip"; end; done; mark
for name in $servers $nameservers $(q +short "$domain" MX | cut -d ' ' -f 2); do
	ip=$(q +short "$name" $address | grep -v '\.$' | head -1)
	[ -n "$ip" ] && echo "$name $ip"
done; mark
echo $servers; mark
chain=$(q +noall +answer "$domain" $address | cut -d ' ' -f 1,4,5)
case $chain in *" CNAME "*) echo "$chain" ;; esac; mark
echo "$first"; mark
echo "$glue"; mark
for server in $(echo "$glue" | cut -d ' ' -f 1); do
	q @"$server" "$top" NS +noall +additional | awk -v t=$address '$4 == t { print $1, $5 }'; end
done; mark
for server in $nameservers; do q @"$server" "$domain" ANY +noall +answer +cmd; end; done
