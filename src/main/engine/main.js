// 内置阅读引擎入口：只监听 127.0.0.1 的给定端口，提供 /api/health 与同目录的 index.html。
const http = require('http');
const fs = require('fs');
const path = require('path');

const port = Number(process.argv[2]);

http.createServer((req, res) => {
  const p = req.url.split('?')[0];
  if (req.method === 'GET' && p === '/api/health') {
    res.writeHead(200, { 'Content-Type': 'application/json' });
    return res.end('{"ok":true}');
  }
  if (req.method === 'GET' && p === '/index.html') {
    return fs.readFile(path.join(__dirname, 'index.html'), (err, body) => {
      res.writeHead(err ? 500 : 200, { 'Content-Type': 'text/html; charset=utf-8' });
      res.end(err ? '' : body);
    });
  }
  res.writeHead(404);
  res.end();
}).listen(port, '127.0.0.1', () => console.log('engine listening on 127.0.0.1:' + port));
