#!/usr/bin/env bash
# An OpenSSH server on 127.0.0.1:2222 with the password login sshtest / sshpass, and its host
# keys in this user's ~/.ssh/known_hosts (SSHUtils checks host keys strictly).
set -e
id sshtest >/dev/null 2>&1 || useradd -m -s /bin/bash sshtest
echo 'sshtest:sshpass' | chpasswd
mkdir -p /run/sshd
ssh-keygen -A >/dev/null
if ! { [ -f /run/sshd-test.pid ] && kill -0 "$(cat /run/sshd-test.pid)" 2>/dev/null; }; then
  /usr/sbin/sshd -p 2222 -o ListenAddress=127.0.0.1 -o PasswordAuthentication=yes \
    -o PidFile=/run/sshd-test.pid
fi
mkdir -p ~/.ssh
for i in $(seq 20); do keys=$(ssh-keyscan -p 2222 127.0.0.1 2>/dev/null) && [ -n "$keys" ] && break; sleep 0.5; done
grep -q '^\[127.0.0.1\]:2222 ' ~/.ssh/known_hosts 2>/dev/null || echo "$keys" >> ~/.ssh/known_hosts
