#!/usr/bin/env bash
# A Subversion repository served by Apache (mod_dav_svn) at http://localhost:8081/svn/elroro,
# made anew with five revisions by alice and bob, one of them setting svn:externals (one line in
# the older form "name URL", one in the newer "URL name").
set -e
a2enmod -q dav dav_svn >/dev/null
cat > /etc/apache2/sites-available/svn-test.conf <<'CONF'
Listen 127.0.0.1:8081
<VirtualHost 127.0.0.1:8081>
  <Location /svn>
    DAV svn
    SVNParentPath /var/svn
  </Location>
</VirtualHost>
CONF
a2ensite -q svn-test >/dev/null
rm -rf /var/svn/elroro
mkdir -p /var/svn
svnadmin create /var/svn/elroro
# commits as their authors over file://, then the repository is handed to Apache
repo=file:///var/svn/elroro
work=$(mktemp -d)
printf 'first\n' > $work/a1; printf 'second\n' > $work/a2; printf 'util 1\n' > $work/u1
printf 'util 2\n' > $work/u2; printf 'readme\n' > $work/r
svnmucc -U $repo --username alice -m "add trunk and lib" mkdir trunk mkdir lib put $work/a1 trunk/a.txt put $work/u1 lib/util.txt >/dev/null
svnmucc -U $repo --username bob -m "change a, add docs" put $work/a2 trunk/a.txt mkdir trunk/docs put $work/r trunk/docs/readme.txt >/dev/null
svnmucc -U $repo --username alice -m "lib as an external" propset svn:externals "ext http://localhost:8081/svn/elroro/lib
http://localhost:8081/svn/elroro/lib ext2" trunk >/dev/null
svnmucc -U $repo --username bob -m "change util" put $work/u2 lib/util.txt >/dev/null
svnmucc -U $repo --username alice -m "drop readme" rm trunk/docs/readme.txt >/dev/null
rm -rf $work
chown -R www-data:www-data /var/svn
service apache2 restart >/dev/null 2>&1 || apache2ctl restart
for i in $(seq 20); do curl -sf http://localhost:8081/svn/elroro/ >/dev/null && break; sleep 0.5; done
