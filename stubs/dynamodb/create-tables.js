// Part of the stand-in for AWS DynamoDB (stubs/dynamodb): waits until the local dynalite server
// answers, then creates each table named on the command line with the key schema the client uses
// (partitionKey: S, HASH; sortKey: S, RANGE), billed PAY_PER_REQUEST.
// Usage: node create-tables.js ENDPOINT TABLE...
const http = require('http')

const [endpoint, ...tables] = process.argv.slice(2)

function call(target, body) {
  return new Promise((resolve, reject) => {
    const req = http.request(endpoint, {
      method: 'POST',
      headers: {
        'Content-Type': 'application/x-amz-json-1.0',
        'X-Amz-Target': 'DynamoDB_20120810.' + target,
        'X-Amz-Date': '20260101T000000Z',
        // dynalite checks that a request is signed, not the signature itself
        Authorization: 'AWS4-HMAC-SHA256 Credential=stand-in/20260101/us-east-1/dynamodb/aws4_request, ' +
          'SignedHeaders=host;x-amz-date;x-amz-target, Signature=0',
      },
    }, res => {
      let data = ''
      res.on('data', chunk => { data += chunk })
      res.on('end', () => resolve({ status: res.statusCode, body: JSON.parse(data || '{}') }))
    })
    req.on('error', reject)
    req.end(JSON.stringify(body))
  })
}

async function main() {
  for (let attempt = 0; ; attempt++) {
    try {
      await call('ListTables', {})
      break
    } catch (e) {
      if (attempt >= 100) throw e
      await new Promise(resolve => setTimeout(resolve, 100))
    }
  }
  for (const table of tables) {
    const res = await call('CreateTable', {
      TableName: table,
      AttributeDefinitions: [
        { AttributeName: 'partitionKey', AttributeType: 'S' },
        { AttributeName: 'sortKey', AttributeType: 'S' },
      ],
      KeySchema: [
        { AttributeName: 'partitionKey', KeyType: 'HASH' },
        { AttributeName: 'sortKey', KeyType: 'RANGE' },
      ],
      BillingMode: 'PAY_PER_REQUEST',
    })
    if (res.status !== 200 && !String(res.body.__type).endsWith('ResourceInUseException')) {
      throw new Error('CreateTable ' + table + ': ' + JSON.stringify(res.body))
    }
  }
}

main().catch(e => { console.error(e.message); process.exit(1) })
